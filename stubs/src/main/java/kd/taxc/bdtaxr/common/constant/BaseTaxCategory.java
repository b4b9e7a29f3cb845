// Replacement for the sibling module kd.taxc.bdtaxr: ids of the base tax categories (bd_taxcategory).
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {
    /** Value-added tax, number 001. */
    public static final Long ZZS = 1L;
    /** Enterprise income tax, number 003. */
    public static final Long QYSDS = 3L;
}
