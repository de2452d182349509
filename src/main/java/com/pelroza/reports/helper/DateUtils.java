/*
 * Parses, formats and shifts dates for report output using java.util.Date, Calendar and
 * SimpleDateFormat. Every SimpleDateFormat sits in a ThreadLocal because SimpleDateFormat is not
 * thread-safe. Arbitrary patterns go through formatterForPattern, which caches one ThreadLocal per
 * pattern after sanitizePattern has cut off any bracketed suffix. The timesheet helpers turn a
 * column key and its pattern ("MMM dd, yyyy", "w-yyyy" or "MMM-yyyy") into two header lines. The
 * quarter helpers read and write the same "Qn (Mon-Mon)'year" text. The zone helpers move instants
 * by zone offsets so that wall-clock readings in the JVM default zone match another zone.
 */
package com.pelroza.reports.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.DateFormatConverter;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class DateUtils {
    public static final String DEFAULT_DATE_PATTERN = "MMM dd, yyyy";
    public static final String TABLEAU_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * The 'Z' is a quoted literal, so this pattern neither writes nor reads an offset, and
     * jsDateFormat parses and formats in the JVM default zone.
     */
    public static final String JS_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Unlike JS_DATE_PATTERN, the unquoted Z here reads and writes a numeric offset such as +0000.
     */
    public static final String JIRA_LONG_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * XXX accepts ISO 8601 offsets such as +05:30 or a bare Z; applyTimezone tries this after the
     * JIRA long pattern fails.
     */
    public static final ThreadLocal<DateFormat> sdfSprint = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        }
    };

    private static final ThreadLocal<DateFormat> jsDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(JS_DATE_PATTERN);
        }
    };

    public static final ThreadLocal<DateFormat> sdfJiraLongDate = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(JIRA_LONG_DATE_PATTERN);
        }
    };

    private static final ThreadLocal<DateFormat> sdfTimesheet = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(DEFAULT_DATE_PATTERN);
        }
    };

    private static final ThreadLocal<DateFormat> sdfTimesheetDay = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("EEE");
        }
    };

    private static final ThreadLocal<DateFormat> sdfTimesheetDate = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("MMM-dd");
        }
    };

    private static final ThreadLocal<DateFormat> sdfyyyyMMdd = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private static final ThreadLocal<DateFormat> sdfDayMonthDateTimeYear = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {

            // Matches the shape that Date.toString() produces, with day and month names in the
            // default locale; applyTimezone tries it last.
            return new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");
        }
    };

    /**
     * Shared by all threads through a synchronized map, while each ThreadLocal gives every thread
     * its own formatter; keys are sanitized patterns and entries are never removed.
     */
    private static final Map<String, ThreadLocal<DateFormat>> dateFormatters = Collections
            .synchronizedMap(Maps.<String, ThreadLocal<DateFormat>>newLinkedHashMap());

    /**
     * Cache of Excel number formats; see getExcelDatePatternForJavaDatePattern for which key is
     * stored.
     */
    private static final Map<String, String> javaExcelPatternMap = Collections
            .synchronizedMap(Maps.<String, String>newHashMap());

    /**
     * Returns every instant from start to end inclusive, one day apart, keeping the start's time
     * of day, sorted by the TreeSet; start and end two days apart at the same time give three
     * dates, and an end before the start gives an empty set.
     */
    public static Set<Date> datesBetween(String startDate, String endDate)
            throws ParseException {
        Date start = jsDateFormat.get().parse(startDate);
        Date end = jsDateFormat.get().parse(endDate);
        Set<Date> dates = Sets.newTreeSet();
        while (!start.after(end)) {
            dates.add(start);
            start = addDays(start, 1);
        }
        return dates;
    }

    public static Date applyTimezone(String strDate, String timezone)
            throws ParseException {
        boolean applyZone = true;
        Date out = null;

        // Blank text, a lone "-", text containing "-;" or text containing "null" all return null;
        // otherwise the parsers are tried in turn and the last one throws ParseException if
        // nothing fits.
        if (StringUtils.isNotBlank(strDate) && !StringUtils.equals(strDate, "-")
                && !StringUtils.contains(strDate, "-;")
                && StringUtils.indexOf(strDate, "null") == -1) {
            try {
                out = sdfJiraLongDate.get().parse(strDate);
            } catch (Exception e) {

                try {
                    out = sdfJiraLongDate.get().parse(strDate);
                } catch (ParseException e1) {

                    try {
                        out = sdfSprint.get().parse(strDate);
                    } catch (ParseException e2) {
                        try {
                            out = sdfyyyyMMdd.get().parse(strDate);
                            // A date-only value has no time of day to move, so no zone shift is
                            // applied to it.
                            applyZone = false;
                        } catch (ParseException e3) {
                            out = sdfDayMonthDateTimeYear.get().parse(strDate);
                        }
                    }
                }
            }
            // The shift is applied after parsing, so an offset parsed from the text and the zone
            // shift both take effect.
            if (applyZone && StringUtils.isNotBlank(timezone)) {
                out = applyTimezone(out, timezone);
            }
        }
        return out;
    }

    /**
     * Writes the instant's wall clock in the given zone, then reads that text back in the JVM
     * default zone, so printing the result locally shows the zone's local time. With the JVM in
     * UTC and zone Asia/Kolkata, 12:00 UTC becomes "17:30:00" and returns as 17:30 UTC.
     * Milliseconds are dropped, and an unknown zone ID falls back to GMT, as TimeZone.getTimeZone
     * does.
     */
    public static Date applyTimezone(Date date, String timezone)
            throws ParseException {

        if (date != null && StringUtils.isNotBlank(timezone)) {
            SimpleDateFormat tzFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone(timezone);
            tzFormat.setTimeZone(tz);
            String strDate = tzFormat.format(date);
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = outFormat.parse(strDate);
        }
        return date;
    }

    /**
     * Calendar.add keeps the time of day across daylight-saving changes, so an added day is not
     * always 24 hours; a negative count moves backwards.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static String getTimesheetDay(String strDate, String pattern,
                                         String endDate, String startDate) throws ParseException {
        if (DEFAULT_DATE_PATTERN.equals(pattern)) {
            Date dt = sdfTimesheet.get().parse(strDate);
            String day = sdfTimesheetDay.get().format(dt);
            // A weekend day gives two letters and a weekday gives one, e.g. Sat gives "Sa" and Mon
            // gives "M"; isWeekend depends on the two-letter form, and day names come from the
            // default locale.
            if ("sat".equalsIgnoreCase(day) || "sun".equalsIgnoreCase(day)) {
                return day.substring(0, 2);
            } else {
                return day.substring(0, 1);
            }
        } else if ("w-yyyy".equals(pattern)) {

            // strDate names a week, which parses to that week's first day under the Monday-first
            // calendar from formatterForPattern. The first day is clamped to the report start, and
            // the first day plus six is clamped to the report end, so a partial week shows only
            // covered dates, as two "MMM-dd" lines.
            Date sDate = jsDateFormat.get().parse(startDate);
            Date sdt = formatterForPattern(pattern).parse(strDate);
            if (sdt.before(sDate)) {
                sdt = sDate;
            }

            Date eDate = jsDateFormat.get().parse(endDate);
            Date edt = formatterForPattern(pattern).parse(strDate);
            edt = addDays(edt, 6);
            if (edt.after(eDate)) {
                edt = eDate;
            }
            return sdfTimesheetDate.get().format(sdt) + "\n"
                    + sdfTimesheetDate.get().format(edt);
        } else if ("MMM-yyyy".equals(pattern)) {
            Date dt = formatterForPattern(pattern).parse(strDate);
            // Monthly columns show the full month name.
            return format(dt, "MMMM");
        } else {
            return strDate;
        }

    }

    /**
     * Builds the second header line that goes with getTimesheetDay for the same column.
     */
    public static String getTimesheetDate(String strDate, String pattern,
                                          String startDate) throws ParseException {

        if (DEFAULT_DATE_PATTERN.equals(pattern)) {
            Date dt = sdfTimesheet.get().parse(strDate);
            // E.g. "Jan-05" becomes "Jan" and "05" on two lines.
            return sdfTimesheetDate.get().format(dt).replace("-", "\n");
        } else if ("w-yyyy".equals(pattern)) {

            Date sDate = jsDateFormat.get().parse(startDate);
            Date dt = formatterForPattern(pattern).parse(strDate);
            if (dt.before(sDate)) {
                dt = sDate;
            }
            // The week number comes from the clamped date under the Monday-first calendar.
            return "Wk " + formatterForPattern("w").format(dt);

        } else if ("MMM-yyyy".equals(pattern)) {
            Date dt = formatterForPattern(pattern).parse(strDate);
            return format(dt, "yyyy");
        } else {
            // Any other pattern gets an empty second line.
            return "";
        }

    }

    public static boolean isWeekend(String day) {
        return day.equalsIgnoreCase("sa") || day.equalsIgnoreCase("su");
    }

    public static double daysBetweenNow(Date date) {
        return daysBetween(new Date(), date);
    }

    /**
     * Absolute difference in fractional days, rounded by Utils.round, so the argument order makes
     * no difference; 36 hours apart gives 1.5 before rounding.
     */
    public static double daysBetween(Date endDate, Date startDate) {
        double diff = (endDate.getTime() - startDate.getTime()) * 1.0
                / (1000 * 60 * 60 * 24) * 1.0;
        double days = Utils.round(diff);

        if (days < 0) {
            days = -days;
        }
        return days;
    }

    /**
     * Moves each date back to the Sunday of its week (DAY_OF_WEEK 1), counts the days between the
     * two Sundays, keeps 5 of every 7, then subtracts the start weekday and adds the end weekday,
     * counting Sunday as Monday. Monday to Friday of the same week gives 0 - 2 + 6 = 4, and Monday
     * to the next Monday gives 5 - 2 + 2 = 5.
     */
    public static double businessDaysBetween(Date end, Date start) {
        Calendar c1 = GregorianCalendar.getInstance();
        c1.setTime(start);
        int w1 = c1.get(Calendar.DAY_OF_WEEK);
        c1.add(Calendar.DAY_OF_WEEK, -w1 + 1);

        Calendar c2 = GregorianCalendar.getInstance();
        c2.setTime(end);

        int w2 = c2.get(Calendar.DAY_OF_WEEK);
        c2.add(Calendar.DAY_OF_WEEK, -w2 + 1);

        double days = (c2.getTimeInMillis() - c1.getTimeInMillis()) * 1.0
                / (1000 * 60 * 60 * 24) * 1.0;

        double daysWithoutSunday = days - (days * 2.0) / 7.0;

        if (w1 == 1) {
            w1 = 2;
        }

        if (w2 == 1) {
            w2 = 2;
        }

        // When the end falls in an earlier week, the weekly count is negative and the end weekday
        // is raised by one.
        if (daysWithoutSunday < 0) {
            w2++;
        }

        return Utils.round(daysWithoutSunday - w1 + w2);
    }

    /**
     * Blank input, including null, is returned unchanged; otherwise the text is read with
     * srcFormat and written with destFormat, both through the cached formatters.
     */
    public static String convertFormat(String date, String srcFormat,
                                       String destFormat) throws ParseException {
        if (StringUtils.isNotBlank(date)) {
            DateFormat sdf = formatterForPattern(srcFormat);
            Date d = sdf.parse(date);
            DateFormat sdf2 = formatterForPattern(destFormat);
            return sdf2.format(d);
        } else {
            return date;
        }

    }

    /**
     * Callers on one thread share the returned instance, so changing its zone or calendar would
     * affect every later call with the same pattern on that thread.
     */
    public static DateFormat formatterForPattern(String inPattern) {
        final String pattern = sanitizePattern(inPattern);

        ThreadLocal<DateFormat> tsdf = dateFormatters.get(pattern);
        if (tsdf == null) {

            tsdf = new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    DateFormat _sdf = new SimpleDateFormat(pattern);
                    // Week-number patterns use a Monday-first calendar, so week boundaries and "w"
                    // numbers follow Monday-based weeks.
                    if ("w-yyyy".equals(pattern) || "w".equals(pattern)
                            || "W".equals(pattern)) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setFirstDayOfWeek(Calendar.MONDAY);
                        _sdf.setCalendar(calendar);
                    }
                    return _sdf;
                }

            };
            dateFormatters.put(pattern, tsdf);
        }
        return tsdf.get();
    }

    /**
     * Returns null for blank text. For "Quarter" it reverses getQuarterForDate: the year comes
     * after the apostrophe and the month from the label prefix, giving day 1 of the quarter's
     * first month at the current time of day. E.g. "Q3 (Jul-Sep)'" plus a year gives the first of
     * July of that year, and text with no matching prefix keeps the current month.
     */
    public static Date toDate(String strDate, String pattern)
            throws ParseException {
        if (StringUtils.isNotBlank(strDate)) {
            if ("Quarter".equalsIgnoreCase(pattern)) {

                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // Day 1 stops a current day such as 31 from rolling past the end of a shorter
                // month such as April.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.YEAR,
                        Integer.parseInt(strDate
                                .substring(strDate.indexOf("'") + 1)));
                if (strDate.startsWith("Q1 (Jan-Mar)")) {
                    c.set(Calendar.MONTH, 0);
                }
                if (strDate.startsWith("Q2 (Apr-Jun)")) {
                    c.set(Calendar.MONTH, 3);
                }
                if (strDate.startsWith("Q3 (Jul-Sep)")) {
                    c.set(Calendar.MONTH, 6);
                }
                if (strDate.startsWith("Q4 (Oct-Dec)")) {
                    c.set(Calendar.MONTH, 9);
                }
                return c.getTime();
            } else {
                return formatterForPattern(pattern).parse(strDate);
            }
        } else {
            return null;
        }
    }

    public static Date jsToJava(String strDate) throws ParseException {
        return jsDateFormat.get().parse(strDate);
    }

    /**
     * Midnight at the start of the date's day in the JVM default zone.
     */
    public static Date removeTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }

        // "Quarter" matches in any case and gives the quarter label instead of a formatted
        // pattern.
        if ("Quarter".equalsIgnoreCase(pattern)) {
            return getQuarterForDate(date);
        } else {
            return formatterForPattern(pattern).format(date);
        }
    }

    /**
     * Converts with POI's DateFormatConverter for the default locale. The cache is looked up with
     * the raw pattern but stored under the sanitized one, so a pattern with a bracketed suffix is
     * converted again on every call.
     */
    public static String getExcelDatePatternForJavaDatePattern(
            String javaDatePattern) {
        if (javaExcelPatternMap.containsKey(javaDatePattern)) {
            return javaExcelPatternMap.get(javaDatePattern);
        }
        javaDatePattern = sanitizePattern(javaDatePattern);
        String excelDatePattern = DateFormatConverter.convert(
                Locale.getDefault(), javaDatePattern);

        // Order matters: the converter's "aaa" becomes AM/PM first, and only then is "eee" turned
        // into "aaa"; swapping the two lines would turn the new "aaa" into AM/PM as well.
        excelDatePattern = StringUtils.replace(excelDatePattern, "aaa", "AM/PM");
        excelDatePattern = StringUtils.replace(excelDatePattern, "eee", "aaa");
        javaExcelPatternMap.put(javaDatePattern, excelDatePattern);
        return excelDatePattern;
    }

    /**
     * Drops everything from the first "[" and trims, e.g. "MMM dd, yyyy [local]" becomes "MMM dd,
     * yyyy"; a null pattern throws NullPointerException.
     */
    private static String sanitizePattern(String javaDatePattern) {
        if (javaDatePattern.indexOf("[") > -1) {
            javaDatePattern = StringUtils.strip(javaDatePattern.substring(0,
                    javaDatePattern.indexOf("[")));
        }
        return javaDatePattern;
    }

    public static String javaTojs(String date) throws ParseException {
        // A "yyyy-MM-dd" value becomes local midnight, written with the literal suffix
        // "T00:00:00.000Z".
        return jsDateFormat.get().format(sdfyyyyMMdd.get().parse(date));
    }

    /**
     * Removes the given zone's offset (raw, plus DST when the date is in DST there), then adds the
     * JVM default zone's offsets. Those default offsets are read from a Calendar still set to the
     * current time, before setTimeInMillis runs, so they use the DST state in effect now. With the
     * JVM in UTC and a +05:30 zone without DST, 17:30 becomes 12:00.
     */
    public static Date convertToUTC(Date date, String timezone) {
        if (!StringUtils.isBlank(timezone) && date != null) {

            TimeZone tz = TimeZone.getTimeZone(timezone);
            date = new Date(date.getTime() - tz.getRawOffset()
                    - (tz.inDaylightTime(date) ? tz.getDSTSavings() : 0));

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date.getTime() + c.get(Calendar.ZONE_OFFSET)
                    + c.get(Calendar.DST_OFFSET));
            return c.getTime();
        } else {
            return date;
        }

    }

    /**
     * Reverses convertToUTC. It subtracts the default zone's current offsets, then adds the given
     * zone's raw offset, plus its DST saving when the shifted instant is in DST there. With the
     * JVM in UTC and a +05:30 zone, 12:00 becomes 17:30.
     */
    public static Date convertToLocal(Date date, String timezone) {
        if (!StringUtils.isBlank(timezone) && date != null) {

            Calendar c = Calendar.getInstance();

            c.setTimeInMillis(date.getTime() - c.get(Calendar.ZONE_OFFSET)
                    - c.get(Calendar.DST_OFFSET));
            TimeZone tz = TimeZone.getTimeZone(timezone);

            return new Date(c.getTimeInMillis() + tz.getRawOffset()
                    + (tz.inDaylightTime(c.getTime()) ? tz.getDSTSavings() : 0));

        } else {
            return date;
        }

    }

    public static String getQuarterForDate(Date dt) {

        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        String quarter = "";
        // Calendar.MONTH is zero-based, so 0..2 is January to March; toDate parses the text after
        // the apostrophe back as the year.
        int month = c.get(Calendar.MONTH);
        if (month >= 0 && month <= 2) {
            quarter = "Q1 (Jan-Mar)";
        } else if (month >= 3 && month <= 5) {
            quarter = "Q2 (Apr-Jun)";
        } else if (month >= 6 && month <= 8) {
            quarter = "Q3 (Jul-Sep)";
        } else {
            quarter = "Q4 (Oct-Dec)";
        }
        return quarter + "'" + c.get(Calendar.YEAR);
    }

    /**
     * Next midnight minus one millisecond, i.e. 23:59:59.999 on the date's day.
     */
    public static Date maxTime(Date date) {
        date = removeTime(date);
        date = addDays(date, 1);
        date = new Date(date.getTime() - 1);
        return date;
    }

    public static double hoursBetween(Date endDate, Date startDate) {
        // The millisecond difference is divided as a long, so partial hours are cut off before the
        // conversion to double; 90 minutes gives 1.0 and minus 90 minutes gives -1.0.
        return ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60));
    }

    /**
     * Copies hour, minute, second and millisecond from src into dest in place and keeps dest's
     * date, so callers see the result through dest.
     */
    public static void setTimeFromDate(Date src, Date dest) {
        Calendar calSrc = Calendar.getInstance();
        calSrc.setTime(src);
        Calendar calDest = Calendar.getInstance();

        calDest.setTime(dest);
        calDest.set(Calendar.HOUR_OF_DAY, calSrc.get(Calendar.HOUR_OF_DAY));
        calDest.set(Calendar.MINUTE, calSrc.get(Calendar.MINUTE));
        calDest.set(Calendar.SECOND, calSrc.get(Calendar.SECOND));
        calDest.set(Calendar.MILLISECOND, calSrc.get(Calendar.MILLISECOND));
        dest.setTime(calDest.getTimeInMillis());

    }

    /**
     * Today at the given hour, on the hour. "pm" adds 12 except to 12, and "am" maps 12 to 0, so
     * "3" pm gives 15 and "12" am gives 0. The comparison is case-sensitive, so other values leave
     * the hour as parsed, and a non-numeric hour throws NumberFormatException.
     */
    public static Date dateWithTime(String hour, String amPm) {

        Calendar c = Calendar.getInstance();
        int h = Integer.parseInt(hour);
        if ("pm".equals(amPm) && h != 12) {
            h = h + 12;
        } else if ("am".equals(amPm) && h == 12) {
            h = 0;
        }
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();

    }

    public static LocalDate timezoneLocalDate(String timezone) {
        // DateTimeZone.forID throws IllegalArgumentException for an ID Joda does not recognise.
        DateTimeZone zone = DateTimeZone.forID(timezone);
        return new LocalDate(zone);
    }

}
