/*
 * Checked exception that only carries a message.
 */
package mojo.facebook;

public final class FacebookException extends Exception {

    public FacebookException(String str) {
        super(str);
    }
}
