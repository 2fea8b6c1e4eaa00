/*
 * Converts dates between a long client display form ("MMMM, dd yyyy"), a server day form
 * ("yyyy-MM-dd") and a server timestamp form ("yyyy-MM-dd HH:mm:ss"). Each method reuses one of
 * three shared static SimpleDateFormat instances. Only the timestamp format is pinned to
 * SERVER_TIME_ZONE; the other two use the device's default zone. Parse failures surface as
 * IllegalArgumentException rather than the checked ParseException.
 */
package by.obtevan.gifstory.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for dates, de/serialize etc.
 * 
 */
public class Dates {

	/**
	 * Uses Locale.US so month names such as "January" stay in English whatever the device language
	 * is.
	 */
	private static final SimpleDateFormat CLIENT_DATE_FORMAT = new SimpleDateFormat("MMMM, dd yyyy", Locale.US);

	private static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static final SimpleDateFormat SERVER_DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("Z");

	static {
		// Only the timestamp format gets the server zone, so formatToServerDate and
		// parseServerDate shift times to and from it, while day-only strings are read in local
		// time.
		SERVER_DATE_FORMAT.setTimeZone(SERVER_TIME_ZONE);
	}

	public static String formatDatePickerDate(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so a date picker's monthOfYear of 0 formats as January;
		// the time of day is left at the current time, which the day-only pattern drops.
		calendar.set(year, monthOfYear, dayOfMonth);
		Date date = calendar.getTime();

		return CLIENT_DATE_FORMAT.format(date);
	}

	public static String toServerDateFormat(String unformattedDate) {
		return formatDate(unformattedDate, CLIENT_DATE_FORMAT, SERVER_DAY_DATE_FORMAT);
	}

	public static String toClientDateFormat(String unformattedDate) {
		return formatDate(unformattedDate, SERVER_DAY_DATE_FORMAT, CLIENT_DATE_FORMAT);
	}

	/**
	 * Null or empty input yields an empty string instead of an error; otherwise the text is parsed
	 * with formatFrom and re-rendered with formatTo.
	 */
	private static String formatDate(String unformattedDate, SimpleDateFormat formatFrom, SimpleDateFormat formatTo) {
		String formatted;
		if (TextUtils.isEmpty(unformattedDate)) {
			formatted = "";
		} else {
			try {
				Date date = formatFrom.parse(unformattedDate);
				formatted = formatTo.format(date);
			} catch (ParseException e) {
				throw new IllegalArgumentException(String.format("Date '%s' has incorrect format", unformattedDate));
			}
		}
		return formatted;
	}

	public static Date parseServerDate(String dateAsString) {
		return parseDate(dateAsString, SERVER_DATE_FORMAT);
	}

	public static String formatToServerDate(long millis) {
		return SERVER_DATE_FORMAT.format(new Date(millis));
	}

	public static Date parseServerDayDate(String dateAsString) {
		return parseDate(dateAsString, SERVER_DAY_DATE_FORMAT);
	}

	/**
	 * Unlike formatDate, this does not special-case empty input, so an empty string fails to parse
	 * and throws IllegalArgumentException.
	 */
	private static Date parseDate(String dateAsString, DateFormat dateFormat) {
		try {
			return dateFormat.parse(dateAsString);
		} catch (ParseException e) {
			throw new IllegalArgumentException(String.format("Error parsing date '%s'", dateAsString));
		}
	}

}
