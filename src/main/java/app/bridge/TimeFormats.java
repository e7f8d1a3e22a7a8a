/*
 * Helpers that round amounts, parse and format dates in fixed US-locale patterns, and build size,
 * percentage and relative-time strings, the last from string resources. ISO date-times are read
 * and written in GMT with a literal 'Z', while plain dates use the default time zone. The parse
 * helpers return null on empty or malformed input instead of throwing.
 */
package app.bridge;

import android.text.format.DateUtils;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeFormats {
    /**
     * Adds half a cent, scales to cents and truncates toward zero: 1.234 becomes 123.9, then 123,
     * then 1.23, while 1.236 becomes 1.24.
     */
    public static float roundToCents(float value) {
        // round up to the nearest cent with rounding at 1/2 cent (equals 1/200 )
        return (float) ((int) ((value + 0.005f) * 100f)) / 100f;
    }

    public static Date parseIsoDateTime(String source) {
        // return null if an empty string
        if (source == null || source.length() <= 0) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The 'Z' is literal text, not a zone pattern, so text is always read as GMT and a
            // suffix such as "+02:00" fails to parse, giving null.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.parse(source);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Date parseDate(String source) {
        // return null if an empty string
        if (source == null || source.length() <= 0) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // parse reads only the leading match, so trailing text is ignored, and the result is
            // midnight in the default time zone.
            return sdf.parse(source);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String formatDate(int year, int month, int day) {
        // extract components from date, construct date string
        Calendar selectedDate = Calendar.getInstance();
        // Calendar months are zero-based, so month 0 is January; the current time of day is kept
        // but is not part of the output.
        selectedDate.set(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        return sdf.format(selectedDate.getTime());
    }

    public static String formatIsoDateTime(Date source) {
        String formattedDateTime = null;
        if (source != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            formattedDateTime = sdf.format(source);
        }
        return formattedDateTime;
    }

    public static String formatFileSize(long value) {
        if (value <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups counts whole 1024 steps: 1536 gives about 1.06, so 1, then 1536/1024 = 1.5
        // and "1.5 KB"; units run only up to TB, so values must stay below 1024^5.
        int digitGroups = (int) (Math.log10(value) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(value / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String formatPercent(long count, long total) {
        String picFormatString = "#0";
        // No entries counts as complete, as in Roster.isComplete.
        float value = total == 0 ? 1 : (float) count / total;
        DecimalFormat percentFormat = new DecimalFormat(picFormatString);
        // The percentage is rounded to a whole number with DecimalFormat's half-even rounding,
        // e.g. 2 of 3 gives "67%".
        return String.format("%s%%", percentFormat.format(value * 100));
    }

    public static Integer daysFromNow(Date dateTime) {
        if (dateTime != null) {
            // Rounds the signed gap to whole days, so past dates are negative and 12 hours ahead
            // counts as 1; null gives -1, the same as one day ago.
            return Math.round((dateTime.getTime() - System.currentTimeMillis()) / (float) DateUtils.DAY_IN_MILLIS);
        }
        return Integer.valueOf(-1);
    }

    public static String formatRelativeTime(Date dateTime) {
        if (dateTime != null) {
            String relativeTimeSpan;
            Integer days = TimeFormats.daysFromNow(dateTime);
            // if days until is greater than 6, use days formatting
            if (days.intValue() > 6) {
                String formatString = NautilusApp.getInstance().getString(2131689519);
                relativeTimeSpan = String.format(formatString, days);
            } else {
                relativeTimeSpan = (String) DateUtils.getRelativeTimeSpanString(dateTime.getTime(), System
                        .currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            }
            String formatString = NautilusApp.getInstance().getString(2131689518);
            // Either text is lower-cased in the default locale and wrapped in a second format
            // resource; null input gives an empty string.
            relativeTimeSpan = String.format(formatString, relativeTimeSpan.toLowerCase(Locale.getDefault()));
            return relativeTimeSpan;
        }
        return "";
    }
}
