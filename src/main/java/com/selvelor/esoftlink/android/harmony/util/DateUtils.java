/*
 * Turns Joda and Calendar dates into French labels and tells whether a moment falls in a period.
 * Formatting goes through print, which builds a formatter on each call and turns a null date into
 * "". The graph labels pick a pattern from the period tab, with formatPeriod building the shared
 * week, month, year and day texts. Range checks compare either whole instants (isInRange on
 * Calendars, isInDayRange) or times of day that may wrap past midnight, the latter through
 * isSecondOfDayInRange. DateTimeTypeAdapter lets Gson read and write DateTime fields.
 */
package com.selvelor.esoftlink.android.harmony.util;

import android.content.Context;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers shared by the graphs, the price calendar, the signal prices and the usage
 * decomposition. Texts are French, whatever the device locale, like the rest of the app. Dates
 * are printed in their own zone; "now" and "today" are taken in the Europe/Paris zone.
 */
public final class DateUtils {

    /**
     * DateTimeZone.forID looks this zone up again on each use.
     */
    public static final String TIME_ZONE_ID = "Europe/Paris";

    /**
     * Gives the French month and day names, whatever the device locale.
     */
    private static final Locale LOCALE = Locale.FRANCE;

    private static final String PATTERN_TIME_24H = "HH:mm";
    private static final String PATTERN_DAY = "EEEE d MMMM";
    private static final String PATTERN_DATE = "dd/MM/yyyy";
    private static final String PATTERN_DAY_OF_MONTH = "d MMMM";
    private static final String PATTERN_FULL_DATE = "EEEE d MMMM yyyy";
    private static final String PATTERN_MONTH = "MMMM yyyy";
    private static final String PATTERN_YEAR = "yyyy";
    private static final String PATTERN_DASH_SEPARATED_DATE = "yyyy-MM-dd";

    /**
     * An hour label such as "14:30", "14h30", "14h" or "14".
     */
    private static final Pattern HOUR_LABEL = Pattern.compile("^\\s*(\\d{1,2})\\s*(?:[:hH]\\s*(\\d{1,2})?)?\\s*$");

    /**
     * How a time is printed: H24 gives "14:30", DAY gives the day, e.g. "mardi 12 mai".
     */
    public enum TimeFormatType {
        H24,
        DAY
    }

    /**
     * A calendar day; month runs from 1 to 12.
     */
    public static class CenteredDate {
        public int dayOfMonth;
        public int month;
        public int year;

        /**
         * Stores the values as given, with no range check.
         */
        public CenteredDate(int year, int month, int dayOfMonth) {
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
        }
    }

    /**
     * Gson adapter for Joda DateTime: ISO-8601 text (the offset of the text is kept), or epoch
     * milliseconds when the value is a number. Written back as ISO-8601 text.
     */
    public static class DateTimeTypeAdapter extends TypeAdapter<DateTime> {

        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // toString prints ISO-8601 with the value's offset, so read restores the same
                // instant and offset.
                out.value(value.toString());
            }
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.NUMBER) {
                // A number is taken as epoch milliseconds, and the result is in the device's
                // default zone.
                return new DateTime(in.nextLong());
            }
            String text = in.nextString();
            // An empty string reads as null instead of failing the parse.
            if (text.isEmpty()) {
                return null;
            }
            // withOffsetParsed keeps the text's offset as the zone, so "T10:00+02:00" stays 10:00
            // at +02:00 rather than moving to the device zone; non-ISO text throws
            // IllegalArgumentException out of read.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
        }
    }

    private DateUtils() {
    }

    // -- NOW --

    public static Calendar getNow() {
        // A new Calendar on each call, set to the current instant in Paris.
        return Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_ID));
    }

    public static DateTime getDayDateTime() {
        return DateTime.now(DateTimeZone.forID(TIME_ZONE_ID));
    }

    /**
     * A null date gives null.
     */
    public static Calendar toCalendar(DateTime dateTime) {
        // toGregorianCalendar keeps the DateTime's zone.
        return dateTime == null ? null : dateTime.toGregorianCalendar();
    }

    // -- FORMAT --

    public static String formatTimeToString(DateTime dateTime) {
        return formatTimeToString(dateTime, TimeFormatType.H24);
    }

    public static String formatTimeToString(DateTime dateTime, TimeFormatType type) {
        // Any type other than DAY, null included, prints the 24-hour time.
        return print(dateTime, type == TimeFormatType.DAY ? PATTERN_DAY : PATTERN_TIME_24H);
    }

    /**
     * e.g. "12/05/2020".
     */
    public static String formatDateToString(DateTime dateTime) {
        return print(dateTime, PATTERN_DATE);
    }

    public static String formatDateToString(long timestampInMillis) {
        // new DateTime(long) places the instant in the device's default zone, not Paris.
        return formatDateToString(new DateTime(timestampInMillis));
    }

    /**
     * e.g. "12 mai".
     */
    public static String formatDateDayOfMonthToString(DateTime dateTime) {
        return print(dateTime, PATTERN_DAY_OF_MONTH);
    }

    /**
     * e.g. "Mardi 12 mai 2020".
     */
    public static String formatTimestampToFullDateLetter(long timestampInMillis) {
        // capitalize upper-cases only the first letter, so the day name starts the text.
        return capitalize(print(new DateTime(timestampInMillis), PATTERN_FULL_DATE));
    }

    // -- GRAPH DATES --

    /**
     * The date of a graph point, short, to be put in a sentence: the day for "day", "yesterday"
     * and "week" ("12/05/2020"), "mai 2020" for "month", "2020" for "year".
     */
    public static String parseDate(Context context, String periodTab, DateTime dateTime) {
        // A null or unknown tab falls through to the dd/MM/yyyy form.
        if ("month".equalsIgnoreCase(periodTab)) {
            return print(dateTime, PATTERN_MONTH);
        } else if ("year".equalsIgnoreCase(periodTab)) {
            return print(dateTime, PATTERN_YEAR);
        }
        return print(dateTime, PATTERN_DATE);
    }

    /**
     * The period of a graph point as a title: "Mardi 12 mai 2020", "Semaine du 11 au 17 mai
     * 2020", "Mai 2020" or "Année 2020".
     */
    public static String parseDateAsText(Context context, String periodTab, DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        // Handled here because formatPeriod would give the bare year number.
        if ("year".equalsIgnoreCase(periodTab)) {
            return "Année " + print(dateTime, PATTERN_YEAR);
        }
        // formatPeriod with the year gives lower-case text, e.g. "semaine du …", and capitalize
        // turns it into "Semaine du …".
        return capitalize(formatPeriod(periodTab, dateTime, true));
    }

    /**
     * The period of a graph point, lower case: "mardi 12 mai", "semaine du 11 au 17 mai",
     * "mai 2020" or "2020".
     */
    public static String parseHousingComparatorGraphDate(Context context, String periodTab, DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        // Gives the same texts as parseDateAsText but without the year on day and week and without
        // capitalization; month and year still print their year.
        return formatPeriod(periodTab, dateTime, false);
    }

    /**
     * "yyyy-MM-dd" to a day; null when the text is missing or is not such a date.
     */
    public static CenteredDate parseDashSeparatedDate(String date) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        try {
            // A value outside its field, such as month 13, throws an IllegalArgumentException
            // subclass, which is turned into null below.
            LocalDate localDate = DateTimeFormat.forPattern(PATTERN_DASH_SEPARATED_DATE).parseLocalDate(date.trim());
            return new CenteredDate(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // -- RANGES --

    /**
     * Start included, end excluded. A null bound gives false.
     */
    public static boolean isInRange(Calendar now, Calendar start, Calendar end) {
        if (now == null || start == null || end == null) {
            return false;
        }
        // !before(start) makes the start inclusive and before(end) makes the end exclusive, so
        // when end equals start no moment is in range.
        return !now.before(start) && now.before(end);
    }

    /**
     * Compares the time of day only, as price periods carry a time on a fixed date. An end at or
     * before the start runs past midnight, e.g. 22:00 - 06:00 holds 23:00 and 05:00.
     */
    public static boolean isInRange(Calendar now, DateTime start, DateTime end) {
        if (now == null || start == null || end == null) {
            return false;
        }
        // Reads the Calendar's own zone fields, e.g. 23:15:30 gives 82800 + 900 + 30 = 83730.
        int secondOfDay = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        return isSecondOfDayInRange(secondOfDay, start, end);
    }

    /**
     * Whether the hour label ("14:00", "14h00", "14h") falls in the time-of-day range of the
     * dates, read on their own clock. An unreadable label gives false.
     */
    public static boolean staticeTimeWithNoTimeZoneIsBetweenDateTimes(String time, DateTime start, DateTime end) {
        if (time == null || start == null || end == null) {
            return false;
        }
        Matcher matcher = HOUR_LABEL.matcher(time);
        if (!matcher.matches()) {
            return false;
        }
        // At most two digits, so parseInt cannot overflow.
        int hour = Integer.parseInt(matcher.group(1));
        int minute = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
        // Hour 24 is accepted and becomes midnight through % 24, so "24h" gives second 0; hour 25
        // or minute 60 are refused.
        if (hour > 24 || minute > 59) {
            return false;
        }
        // "14h30" gives 14 * 3600 + 30 * 60 = 52200.
        return isSecondOfDayInRange((hour % 24) * 3600 + minute * 60, start, end);
    }

    /**
     * Whether [start, end[ overlaps today in Paris.
     */
    public static boolean isInTodayRange(DateTime start, DateTime end) {
        // getNow supplies the current instant; isInDayRange moves it to Paris in any case.
        return isInDayRange(getNow(), start, end);
    }

    /**
     * Whether [start, end[ overlaps the day of the calendar, in Paris.
     */
    public static boolean isInDayRange(Calendar day, DateTime start, DateTime end) {
        if (day == null || start == null || end == null) {
            return false;
        }
        // The instant is moved to Paris before taking the start of the day, so the day is the
        // Paris one whatever zone the Calendar carries.
        DateTime dayStart = new DateTime(day.getTimeInMillis(), DateTimeZone.forID(TIME_ZONE_ID)).withTimeAtStartOfDay();
        // Starting from the day start keeps dayEnd at the next Paris midnight, so a day with a
        // clock change lasts 23 or 25 hours.
        DateTime dayEnd = dayStart.plusDays(1).withTimeAtStartOfDay();
        // Strict comparisons: a range that ends exactly at dayStart, or starts exactly at dayEnd,
        // does not overlap.
        return start.isBefore(dayEnd) && end.isAfter(dayStart);
    }

    // -- PRIVATE --

    private static boolean isSecondOfDayInRange(int secondOfDay, DateTime start, DateTime end) {
        // getSecondOfDay reads each date in its own zone, so only the clock time counts and the
        // date is ignored.
        int startSecond = start.getSecondOfDay();
        int endSecond = end.getSecondOfDay();
        // Ordinary range with start inclusive and end exclusive, e.g. 08:00-12:00 holds 08:00 but
        // not 12:00.
        if (startSecond < endSecond) {
            return startSecond <= secondOfDay && secondOfDay < endSecond;
        }
        // Reversed or equal bounds wrap past midnight; with equal bounds every second matches, so
        // 00:00-00:00 means the whole day.
        return secondOfDay >= startSecond || secondOfDay < endSecond;
    }

    private static String formatPeriod(String periodTab, DateTime dateTime, boolean withYear) {
        if ("week".equalsIgnoreCase(periodTab)) {
            // withDayOfWeek stays in the same ISO week, which starts on Monday, and keeps
            // dateTime's time of day.
            DateTime monday = dateTime.withDayOfWeek(DateTimeConstants.MONDAY);
            DateTime sunday = dateTime.withDayOfWeek(DateTimeConstants.SUNDAY);
            // Monday gets its month name only when Sunday falls in another month; when asked, the
            // year printed is Sunday's, even for a week that starts in December.
            String from = monday.getMonthOfYear() == sunday.getMonthOfYear()
                    ? String.valueOf(monday.getDayOfMonth())
                    : print(monday, PATTERN_DAY_OF_MONTH);
            return "semaine du " + from + " au " + print(sunday, withYear ? PATTERN_DAY_OF_MONTH + " yyyy" : PATTERN_DAY_OF_MONTH);
        } else if ("month".equalsIgnoreCase(periodTab)) {
            return print(dateTime, PATTERN_MONTH);
        } else if ("year".equalsIgnoreCase(periodTab)) {
            return print(dateTime, PATTERN_YEAR);
        }
        // "day", "yesterday" and any other tab give the day
        return print(dateTime, withYear ? PATTERN_FULL_DATE : PATTERN_DAY);
    }

    private static String print(DateTime dateTime, String pattern) {
        if (dateTime == null) {
            return "";
        }
        // The date is printed in its own zone, not converted to Paris.
        return DateTimeFormat.forPattern(pattern).withLocale(LOCALE).print(dateTime);
    }

    private static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Upper-cases with the French locale.
        return text.substring(0, 1).toUpperCase(LOCALE) + text.substring(1);
    }
}
