// Replacement for the sibling module kd.taxc.bdtaxr: null and emptiness checks (the platform's), and longs.
package kd.taxc.bdtaxr.common.utils;

public class ObjectUtils extends kd.bos.dataentity.utils.ObjectUtils {
    /** The value as a long: a number, or a text of digits; 0 for null or blank. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return isEmpty(value) ? 0L : Long.valueOf(value.toString().trim());
    }
}
