/*
 * Plain holder for one leaderboard row filled from a getScores response.
 */
package mojo.lobby;

public final class ScoreEntry {
    public int age;
    public int rank;
    public int value;
    public String user;
}
