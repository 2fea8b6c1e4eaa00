/*
 * Checked exception for transport failures. Only the constructor that takes a message and
 * httpStatus records a status, so the others report 0.
 */
package by.obtevan.gifstory.transport;

/**
 * The server could not be reached or gave no answer the client can read. Not an IOException, so
 * a multi-catch can take both.
 */
public class TransportException extends Exception {

    /**
     * 0 when the failure came before an HTTP status.
     */
    private int httpStatus;

    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(String message, int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * True for 500 to 599: 503 counts, while 404 and 0 do not.
     */
    public boolean isServerInternalError() {
        return httpStatus >= 500 && httpStatus < 600;
    }
}
