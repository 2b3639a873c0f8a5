/*
 * Date helpers built on two APIs: SimpleDateFormat converts between Date and text, and java.time
 * checks that text matches a pattern exactly. Each call builds its own formatter, so no formatter
 * state is shared between calls or threads.
 */
package cfe.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Formata a data com o padrão informado; retorna null se a data for nula.
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    /**
     * Null text gives null; text whose start does not match throws ParseException, and any
     * trailing text after a match is ignored.
     */
    public static Date parseDate(String date, String pattern) throws ParseException {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(date);
    }

    /**
     * Reads the Constants.DATE_FORMAT layout, offset included, and prints day/month/year -
     * hours:minutes in the JVM default time zone; null or unparsable input gives null.
     */
    public static String toDisplayDate(String xmlDate) {
        try {
            return formatDate(parseDate(xmlDate, Constants.DATE_FORMAT), "dd/MM/yyyy - HH:mm");
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Tries date-time, then date, then time parsing, and accepts only when formatting the parsed
     * value gives back the exact text, so a value the parser adjusted is rejected; when all three
     * fail it prints the stack trace and returns false.
     */
    public static boolean isValidDate(String dateFormat, String text, Locale locale) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat, locale);
        try {
            LocalDateTime dt = LocalDateTime.parse(text, formatter);
            return dt.format(formatter).equals(text);
        } catch (DateTimeParseException localDateTimeEx) {
            try {
                LocalDate d = LocalDate.parse(text, formatter);
                return d.format(formatter).equals(text);
            } catch (DateTimeParseException localDateEx) {
                try {
                    LocalTime t = LocalTime.parse(text, formatter);
                    return t.format(formatter).equals(text);
                } catch (DateTimeParseException localTimeEx) {
                    localTimeEx.printStackTrace();

                    return false;
                }
            }
        }
    }

}
