// Replacement for the sibling module kd.taxc.enums: collect rates (tpo_zspm numbers) with their own
// entry rules: the fields that make a row unique, the required fields and the payment periods allowed.
package kd.taxc.enums;

import java.util.Arrays;
import java.util.List;

public enum CollectRateEnum {
    CollectRate_0096("0096"),
    CollectRate_0086("0086");

    private final String number;

    CollectRateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** A row is one per rate and sub-item within a range. */
    public List<String> getCheckKey() {
        return Arrays.asList("collectrate", "collectitem");
    }

    public List<String> getMustInputKey() {
        return Arrays.asList("collectrate", "collectitem", "taxperiod", "effectivestart");
    }

    /** The periods the rate may be paid by; the first is the default. */
    public List<String> getTaxPeriods() {
        return Arrays.asList(TaxPeriodEnum.MONTH.getNumber(), TaxPeriodEnum.SEASON.getNumber());
    }

    public static CollectRateEnum getEnumByNumber(String number) {
        for (CollectRateEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
