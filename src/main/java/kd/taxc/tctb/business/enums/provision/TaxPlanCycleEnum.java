/*
 * Defines the cycle codes and turns any subset of them into combo items whose values are the codes
 * and whose captions are loaded through ResManager, with the built-in name as default text.
 */
package kd.taxc.tctb.business.enums.provision;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/** The provision cycles of a provision plan (the values of its "cycle" combo). */
public enum TaxPlanCycleEnum {
    MONTH("month", "月"),
    QUARTER("quarter", "季"),
    YEAR("year", "年");

    private final String value;
    private final String name;

    TaxPlanCycleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public static List<ComboItem> getWholeCombos() {
        return getCombos(values());
    }

    public static List<ComboItem> getCombos(TaxPlanCycleEnum[] cycles) {
        List<ComboItem> items = new ArrayList<>();
        for (TaxPlanCycleEnum cycle : cycles) {
            // The resource key uses the ordinal; for example, QUARTER loads TaxPlanCycleEnum_1.
            // Reordering the constants therefore changes which caption each cycle gets.
            String caption = ResManager.loadKDString(cycle.name, "TaxPlanCycleEnum_" + cycle.ordinal(), "taxc-tctb-business");
            items.add(new ComboItem(new LocaleString(caption), cycle.value));
        }
        return items;
    }
}
