// Replacement for the sibling module kd.taxc.bdtaxr: the change status of a bill (changestatus).
package kd.taxc.bdtaxr.common.enums.changemodel;

public enum BizChangeStatusEnum {
    UNCHANGE("A");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
