/*
 * Holds a fixed table of plan configurations, each keyed by plan use, taxation system number and
 * tax category code, and finds the entry matching a multi-combo plan-use value. Lookups scan the
 * constants in declaration order and take the first match, so entry order decides which use wins
 * when a value holds several. The dimension switch is stored as a three-flag array and handed out
 * as a copy.
 */
package kd.taxc.tctb.business.enums.provision;

import static kd.taxc.tctb.business.enums.provision.TaxPlanCycleEnum.MONTH;
import static kd.taxc.tctb.business.enums.provision.TaxPlanCycleEnum.QUARTER;
import static kd.taxc.tctb.business.enums.provision.TaxPlanCycleEnum.YEAR;

import java.util.Arrays;
import java.util.List;

/**
 * The configuration table of provision plans: for a plan use ("1" accounting provision, "2" tax
 * declaration), a taxation system and a tax category, the provision cycles offered (null: the plan
 * has no cycle) and the "provision by dimension" switch (visible, enabled, value when not enabled).
 */
public enum TaxPlanCfgEnum {
    PROVISION_ZZS("1", "CHN", "001", new TaxPlanCycleEnum[] {MONTH, QUARTER}, true, true, false),
    PROVISION_QYSDS("1", "CHN", "003", new TaxPlanCycleEnum[] {QUARTER, YEAR}, true, true, false),
    DECLARE_ZZS("2", "CHN", "001", null, false, false, false),
    DECLARE_QYSDS("2", "CHN", "003", new TaxPlanCycleEnum[] {QUARTER}, true, false, true);

    private final String planuse;
    private final String taxsysNumber;
    private final String taxtypeCode;
    private final TaxPlanCycleEnum[] cycles;
    /**
     * Flags in the order visible, enabled, default, built by the constructor from its last three
     * arguments.
     */
    private final boolean[] dimprovision;

    TaxPlanCfgEnum(String planuse, String taxsysNumber, String taxtypeCode, TaxPlanCycleEnum[] cycles,
            boolean dimVisible, boolean dimEnabled, boolean dimDefault) {
        this.planuse = planuse;
        this.taxsysNumber = taxsysNumber;
        this.taxtypeCode = taxtypeCode;
        this.cycles = cycles;
        this.dimprovision = new boolean[] {dimVisible, dimEnabled, dimDefault};
    }

    /** The configuration of the first plan use chosen (a multi-combo value such as ",1,2,") with the system and category, or null. */
    public static TaxPlanCfgEnum valueOf(String planuse, String taxsysNumber, String taxtypeNumber) {
        // Example: planuse ",1,2," with "CHN" and "001" reaches PROVISION_ZZS before DECLARE_ZZS,
        // so the accounting entry is returned.
        for (TaxPlanCfgEnum cfg : values()) {
            if (cfg.usedBy(planuse) && cfg.taxsysNumber.equals(taxsysNumber) && cfg.taxtypeCode.equals(taxtypeNumber)) {
                return cfg;
            }
        }
        return null;
    }

    /** Whether the plan uses (a multi-combo value) include this configuration's use. */
    public boolean usedBy(String planuses) {
        // Splitting ",1,2," gives "", "1" and "2"; the empty piece never equals a configured use,
        // so surrounding commas do no harm. A null value matches nothing.
        List<String> uses = Arrays.asList(planuses == null ? new String[0] : planuses.split(","));
        return uses.contains(planuse);
    }

    public String getTaxsysNumber() {
        return taxsysNumber;
    }

    public String getTaxtypeCode() {
        return taxtypeCode;
    }

    public TaxPlanCycleEnum[] getTaxPlanCycleEnums() {
        return cycles;
    }

    public boolean[] getDimprovision() {
        // Returns a copy, so callers may change the returned flags without altering the constant.
        return dimprovision.clone();
    }
}
