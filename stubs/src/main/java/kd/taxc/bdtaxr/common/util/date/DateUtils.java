// Replacement for the sibling module kd.taxc.bdtaxr: date formats.
package kd.taxc.bdtaxr.common.util.date;

import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /** The date as yyyy-MM-dd. */
    public static String format(Date date) {
        return kd.taxc.common.util.DateUtils.format(date);
    }
}
