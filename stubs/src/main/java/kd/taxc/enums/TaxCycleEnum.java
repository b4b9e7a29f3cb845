// Replacement for the sibling module kd.taxc.enums: the tax cycles (the codes of a taxcycle combo) and their names.
package kd.taxc.enums;

public enum TaxCycleEnum {
    MONTH("month", new MultiLangEnumBridge("按月", "TaxCycleEnum_0", "taxc-enums")),
    QUARTER("quarter", new MultiLangEnumBridge("按季", "TaxCycleEnum_1", "taxc-enums")),
    HALFYEAR("halfyear", new MultiLangEnumBridge("按半年", "TaxCycleEnum_2", "taxc-enums")),
    YEAR("year", new MultiLangEnumBridge("按年", "TaxCycleEnum_3", "taxc-enums"));

    private final String code;
    private final MultiLangEnumBridge name;

    TaxCycleEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /** The cycle of a code, or null for an unknown code. */
    public static TaxCycleEnum getTaxCycleEnumByCode(String code) {
        for (TaxCycleEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
