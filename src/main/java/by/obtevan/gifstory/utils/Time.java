/*
 * Units of time expressed in milliseconds, each defined from the previous one, for example WEEK =
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
package by.obtevan.gifstory.utils;

public enum Time {

	/**
	 * 1 millisecond
	 */
	MILLISECOND(1L),

	/**
	 * 1 second
	 */
	SECOND(MILLISECOND.millis * 1000L),

	/**
	 * 1 minute
	 */
	MINUTE(SECOND.millis * 60L),

	/**
	 * 1 hour
	 */
	HOUR(MINUTE.millis * 60L),

	/**
	 * 1 day
	 */
	DAY(HOUR.millis * 24L),

	/**
	 * 1 week
	 */
	WEEK(DAY.millis * 7L),

	;

	public long millis;

	Time(long millis) {
		this.millis = millis;
	}

	public long millis() {
		return millis(1);
	}

	public long millis(int times) {
		return millis * times;
	}

	/**
	 * The result is narrowed to int by a cast, which keeps only the low 32 bits of the long
	 * product.
	 */
	public int millisAsInt() {
		return (int) millis();
	}

	public int millisAsInt(int times) {
		return (int) millis(times);
	}

}
