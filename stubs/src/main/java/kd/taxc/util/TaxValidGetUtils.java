// Replacement for the sibling module kd.taxc.util: default values of the tax-base lists.
package kd.taxc.util;

import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

public class TaxValidGetUtils {
    /** The China taxation system, as the default value of a taxation-system filter (its id). */
    public static String getChinaTaxSystem() {
        return String.valueOf(TaxationsysMappingEnum.CHN.getId());
    }
}
