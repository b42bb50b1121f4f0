/*
 * Plain holder for a player's profile text fields. copyFrom overwrites all five fields, nulls
 * included.
 */
package mojo.lobby;

/**
 * A player's profile on the score server. Null fields are left out of an update.
 */
public final class Profile {
    public String name;
    public String model;
    public String system;
    public String country;
    public String language;

    public final void copyFrom(Profile other) {
        name = other.name;
        model = other.model;
        system = other.system;
        country = other.country;
        language = other.language;
    }
}
