/*
 * Derives the choices and field states of a provision plan from TaxPlanCfgEnum. The list methods
 * scan every configuration in declaration order and collect numbers into linked sets, so each
 * number appears once, in first-seen order. The flag arrays describe the dimension switch and the
 * cycle field.
 */
package kd.taxc.tctb.business.provision;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;

/** What a provision plan may be set to, from the configuration table TaxPlanCfgEnum. */
public class ProvisionPlanBusiness {
    /** The numbers of the taxation systems configured for the plan uses. */
    public static Collection<String> getUsabaleTaxsys(String planuse) {
        // Example: planuse ",1," yields [CHN], since both accounting entries share that system.
        Set<String> numbers = new LinkedHashSet<>();
        for (TaxPlanCfgEnum cfg : TaxPlanCfgEnum.values()) {
            if (cfg.usedBy(planuse)) {
                numbers.add(cfg.getTaxsysNumber());
            }
        }
        return numbers;
    }

    /** The numbers of the tax categories configured for the plan uses in the taxation system. */
    public static Collection<String> getUsabaleTaxtype(String planuse, String taxsysNumber) {
        Set<String> numbers = new LinkedHashSet<>();
        for (TaxPlanCfgEnum cfg : TaxPlanCfgEnum.values()) {
            // Example: ",1," with CHN yields [001, 003]; ",2," with CHN yields the same two codes
            // from the declare entries.
            if (cfg.usedBy(planuse) && cfg.getTaxsysNumber().equals(taxsysNumber)) {
                numbers.add(cfg.getTaxtypeCode());
            }
        }
        return numbers;
    }

    /** The "provision by dimension" switch: visible, enabled, and its value when not enabled; hidden without a configuration. */
    public static boolean[] isdimprovisionCfg(TaxPlanCfgEnum cfg) {
        return cfg == null ? new boolean[] {false, false, false} : cfg.getDimprovision();
    }

    /**
     * The cycle: visible, enabled, must input. Shown but locked until a configuration is found;
     * hidden when the configuration has no cycle; otherwise required.
     */
    public static boolean[] cycleCfg(TaxPlanCfgEnum cfg) {
        // Without a configuration, the cycle is shown but disabled and not required.
        if (cfg == null) {
            return new boolean[] {true, false, false};
        }
        boolean hasCycle = cfg.getTaxPlanCycleEnums() != null;
        // DECLARE_ZZS has null cycles, so all three flags are false; PROVISION_ZZS gives all true.
        return new boolean[] {hasCycle, hasCycle, hasCycle};
    }
}
