/*
 * Parses a date string by trying patterns from millisecond precision down to a bare date and
 * returns the first success. If every pattern fails, the ParseException from the bare-date attempt
 * is thrown.
 */
package dk.ralmelin.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {
    public static Date parseDate(String dateString) throws ParseException {
        try {
            // SimpleDateFormat.parse reads only as much text as it needs. A string with no
            // fraction therefore fails the first three patterns and is matched by the fourth, and
            // a bare date falls through to the last. Each attempt builds a new formatter in the
            // default time zone and locale, so callers share no formatter state.
            return parseDate(dateString, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        } catch(ParseException pe1) {
            try {
                return parseDate(dateString, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS"));
            } catch(ParseException pe2) {
                try {
                    return parseDate(dateString, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S"));
                } catch(ParseException pe3) {
                    try {
                        return parseDate(dateString, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
                    } catch(ParseException pe4) {
                        return parseDate(dateString, new SimpleDateFormat("yyyy-MM-dd"));
                    }
                }
            }
        }
    }

    private static Date parseDate(String dateString, SimpleDateFormat dateFormat) throws ParseException {
        return dateFormat.parse(dateString);
    }
}
