// Replacement for the sibling module kd.taxc.bdtaxr: string checks, as kd.taxc.common's.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil extends kd.taxc.common.util.StringUtil {
}
