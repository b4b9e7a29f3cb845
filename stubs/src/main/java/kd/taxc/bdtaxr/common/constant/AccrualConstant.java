// Replacement for the sibling module kd.taxc.bdtaxr: constants of tax accrual.
package kd.taxc.bdtaxr.common.constant;

import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;

public final class AccrualConstant {
    /** The id of the mainland-China taxation system. */
    public static final Long TAXSYSTEM_CHINA = TaxationSysEnum.CHAIN_MAINLAND.getId();

    private AccrualConstant() {
    }
}
