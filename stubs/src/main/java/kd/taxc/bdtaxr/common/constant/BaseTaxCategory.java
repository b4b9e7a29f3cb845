// Replacement for the sibling module kd.taxc.bdtaxr: ids of the base tax categories (bd_taxcategory).
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {
    public static final Long ZZS = 1L;
}
