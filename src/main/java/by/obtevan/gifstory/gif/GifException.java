/*
 * Checked exception for failures in frame capture or GIF encoding, optionally wrapping a cause.
 */
package by.obtevan.gifstory.gif;

public class GifException extends Exception {

	public GifException(String detailMessage) {
		super(detailMessage);
	}

	public GifException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GifException(Throwable cause) {
		super(cause);
	}

}
