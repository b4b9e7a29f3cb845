// Replacement for the sibling module kd.taxc.bdtaxr: the taxation systems (bd_taxationsys) by id and number.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN(1L, "CHN");

    private final Long id;
    private final String number;

    TaxationsysMappingEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
