/*
 * Checked exception whose message is the server's error text and which carries the reason string
 * alongside it.
 */
package by.obtevan.gifstory.transport;

/**
 * The server answered with status false. The message is the server's error text, and the reason
 * is its explanation; the error code is not kept.
 */
public class ServerApiException extends Exception {

    private final String reason;

    public ServerApiException(int errorCode, String error, String reason) {
        super(error);
        this.reason = reason;
    }

    /**
     * Keeps the underlying failure as the cause, next to the server's texts.
     */
    public ServerApiException(int errorCode, String error, String reason, Throwable cause) {
        super(error, cause);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
