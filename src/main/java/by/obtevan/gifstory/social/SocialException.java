/*
 * Checked exception that can carry a second, displayable message next to the technical one.
 */
package by.obtevan.gifstory.social;

/**
 * A social network call failed. The user-friendly error is the network's own text, when it gave
 * one; otherwise it is null.
 */
public class SocialException extends Exception {

    /**
     * Set only by the three-argument constructor; the other constructors leave it null.
     */
    private String userFriendlyError;

    public SocialException(String message) {
        super(message);
    }

    public SocialException(String message, Throwable cause) {
        super(message, cause);
    }

    public SocialException(String message, String userFriendlyError, Throwable cause) {
        super(message, cause);
        this.userFriendlyError = userFriendlyError;
    }

    public String getUserFriendlyError() {
        return userFriendlyError;
    }
}
