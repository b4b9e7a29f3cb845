// Replacement for the sibling module kd.taxc.bdtaxr: date ranges, handed on to kd.taxc.common's.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {
    /** The overlap {start, end} of two ranges (a null end is open), or null when they do not meet. */
    public static Date[] getIntersectionDate(Date s1, Date e1, Date s2, Date e2) {
        return kd.taxc.common.util.DateUtils.getIntersectionDate(s1, e1, s2, e2);
    }
}
