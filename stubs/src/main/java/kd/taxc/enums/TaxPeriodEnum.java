// Replacement for the sibling module kd.taxc.enums: the payment periods (values of the taxperiod combos).
package kd.taxc.enums;

public enum TaxPeriodEnum {
    MONTH("month", 1, new MultiLangEnumBridge("月", "TaxPeriodEnum_0", "taxc-bdtaxr-common")),
    SEASON("season", 3, new MultiLangEnumBridge("季", "TaxPeriodEnum_1", "taxc-bdtaxr-common")),
    HALFYEAR("halfyear", 6, new MultiLangEnumBridge("半年", "TaxPeriodEnum_2", "taxc-bdtaxr-common")),
    YEAR("year", 12, new MultiLangEnumBridge("年", "TaxPeriodEnum_3", "taxc-bdtaxr-common"));

    private final String number;
    private final int months;
    private final MultiLangEnumBridge name;

    TaxPeriodEnum(String number, int months, MultiLangEnumBridge name) {
        this.number = number;
        this.months = months;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The length of one period in months. */
    public int getMonths() {
        return months;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static TaxPeriodEnum getEnumByNumber(String number) {
        for (TaxPeriodEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
