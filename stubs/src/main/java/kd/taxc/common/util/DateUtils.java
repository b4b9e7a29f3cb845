// Replacement for the sibling module kd.taxc.common: date arithmetic, formats and range checks.
package kd.taxc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text) {
        return stringToDate(text, YYYY_MM_DD);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public static Date addDay(Date date, int days) {
        Calendar c = calendar(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The day at 00:00:00.000. */
    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The day at 23:59:59.000. */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(getDayFirst(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = calendar(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = calendar(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date getFirstDateOfSeason(Date date) {
        Calendar c = calendar(getFirstDateOfMonth(date));
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        return c.getTime();
    }

    public static Date getLastDateOfSeason(Date date) {
        Calendar c = calendar(getFirstDateOfSeason(date));
        c.add(Calendar.MONTH, 2);
        return getLastDateOfMonth(c.getTime());
    }

    /** The overlap {start, end} of two ranges (a null start or end is open), or null when they do not meet. */
    public static Date[] getIntersectionDate(Date s1, Date e1, Date s2, Date e2) {
        Date start = s1 == null ? s2 : s2 == null ? s1 : s1.after(s2) ? s1 : s2;
        Date end = e1 == null ? e2 : e2 == null ? e1 : e1.before(e2) ? e1 : e2;
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[] {start, end};
    }

    /** Whether [s1, e1] lies within [s2, e2]; a null end is open. */
    public static boolean isDateRangeWithin(Date s1, Date e1, Date s2, Date e2) {
        boolean startIn = s2 == null || (s1 != null && !s1.before(s2));
        boolean endIn = e2 == null || (e1 != null && !e1.after(e2));
        return startIn && endIn;
    }

    /** Whether the date lies within [start, end]; a null end is open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** Whether the range [s1, e1] lies within [s2, e2]. */
    public static boolean isEffectiveDate(Date s1, Date e1, Date s2, Date e2) {
        return isDateRangeWithin(s1, e1, s2, e2);
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
