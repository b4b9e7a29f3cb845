// Replacement for the sibling module kd.taxc.common: string checks, as the platform's.
package kd.taxc.common.util;

public class StringUtil extends kd.bos.dataentity.utils.StringUtils {
}
