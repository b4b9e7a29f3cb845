// Replacement for the sibling module kd.taxc.common: null and emptiness checks, as the platform's.
package kd.taxc.common.util;

public class EmptyCheckUtils extends kd.bos.dataentity.utils.ObjectUtils {
}
