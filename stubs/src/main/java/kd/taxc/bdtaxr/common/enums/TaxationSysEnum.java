// Replacement for the sibling module kd.taxc.bdtaxr: the taxation systems with a fixed id.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationSysEnum {
    CHAIN_MAINLAND(1L);

    private final Long id;

    TaxationSysEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
