// Replacement for the sibling module kd.taxc.bdtaxr: how an entry row of a change bill differs from
// the bill it changes (entrychangetype).
package kd.taxc.bdtaxr.common.enums.changemodel;

public enum BizChangeTypeEnum {
    ADD("add"), UNCHANGE("unchange"), DELETE("delete");

    private final String value;

    BizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
