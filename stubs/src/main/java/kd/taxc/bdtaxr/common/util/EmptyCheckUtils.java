// Replacement for the sibling module kd.taxc.bdtaxr: null and emptiness checks, as kd.taxc.common's.
package kd.taxc.bdtaxr.common.util;

public class EmptyCheckUtils extends kd.taxc.common.util.EmptyCheckUtils {
}
