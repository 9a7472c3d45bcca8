package app.media.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the database stores them: one format, written and read back to the millisecond.
 */
public class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String formatDate(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
    }
}
