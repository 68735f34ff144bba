package dk.melnetix.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility methods related to date handling and formatting
 */
public class DateUtils {

	/**
	 * Returns the date of a string representation of time from the info object
	 * 
	 * @param infoObjectTime
	 *            String representation of time
	 * @return Date object
	 */
	public static Date parseInfoObjectTime(String infoObjectTime) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe. Parsing uses the
		// default time zone.
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			return parser.parse(infoObjectTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Unparseable input yields the current time, not null, so callers cannot tell a failed
		// parse from "now".
		return new Date();
	}

	/**
	 * Formats the given date by this format: dd/MM yyyy 'kl.' HH:mm
	 * 
	 * @param date
	 *            the date to format
	 * @return If given date is null the current date is used
	 */
	public static String formatTime(Date date) {
		if (date == null) {
			date = new Date();
		}

		SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM yyyy 'kl.' HH:mm");
		return simpleDate.format(date);
	}

	/**
	 * Formats the given date by this format: dd/MM yyyy
	 * 
	 * @param date
	 *            the date to format
	 * @return If given date is null the current date is used
	 */
	public static String formatDate(Date date) {
		if (date == null) {
			date = new Date();
		}

		SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM yyyy");
		return simpleDate.format(date);
	}

	/**
	 * Gets unix time from date object. Return value is in seconds.
	 * 
	 * @param date
	 *            Date to created unix time for
	 * @return Unix time in seconds
	 */
	public static int getUnixTime(Date date) {
		// Dividing milliseconds by 1000 truncates: 1500 ms gives 1 s.
		return (int) (date.getTime() / 1000);
	}

	/**
	 * Gets unix time for right now. Return value is in seconds.
	 * 
	 * @return Unix time in seconds
	 */
	public static int getCurrentUnixTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}
	
	public static Date fromUnixTimeStamp(int unixTimeStamp){
		// Widening to long before multiplying keeps the product from overflowing int. 3,000,000 s
		// becomes 3,000,000,000 ms, which is above the int maximum of 2,147,483,647.
		return new Date((long)unixTimeStamp * 1000);
	}
}
