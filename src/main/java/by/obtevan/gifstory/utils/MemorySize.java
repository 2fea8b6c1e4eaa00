/*
 * Named byte sizes as int values.
 */
package by.obtevan.gifstory.utils;

/**
 * Sizes in bytes; MEGABYTE is built from KILOBYTE, so it is 1024 * 1024 = 1,048,576 bytes.
 */
public enum MemorySize {

	/**
	 * 1 kilobyte
	 */
	KILOBYTE(1024),

	/**
	 * 1 megabyte
	 */
	MEGABYTE(KILOBYTE.bytes * 1024),

	;

	private int bytes;

	MemorySize(int bytes) {
		this.bytes = bytes;
	}

	public int bytes() {
		return bytes(1);
	}

	public int bytes(int count) {
		// The product is an int, so MEGABYTE.bytes(2048) already overflows to a negative number.
		return bytes * count;
	}

}
