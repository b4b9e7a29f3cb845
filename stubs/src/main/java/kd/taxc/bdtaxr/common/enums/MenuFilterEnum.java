// Replacement for the sibling module kd.taxc.bdtaxr: the filters of the left-menu entries of a list, by tax category.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public enum MenuFilterEnum {
    JTGZ_ZZS("tctb_jtgz_rules", "zzs", BaseTaxCategory.ZZS),
    JTGZ_QYSDS("tctb_jtgz_rules", "qysds", BaseTaxCategory.QYSDS),
    ITEM_ZZS("itp_proviston_item", "zzs", BaseTaxCategory.ZZS),
    ITEM_QYSDS("itp_proviston_item", "qysds", BaseTaxCategory.QYSDS);

    private final String entityKey;
    private final String filterKey;
    private final Long taxCategoryId;

    MenuFilterEnum(String entityKey, String filterKey, Long taxCategoryId) {
        this.entityKey = entityKey;
        this.filterKey = filterKey;
        this.taxCategoryId = taxCategoryId;
    }

    public static MenuFilterEnum getEnumByKey(String entityKey, String filterKey) {
        for (MenuFilterEnum e : values()) {
            if (e.entityKey.equals(entityKey) && e.filterKey.equals(filterKey)) {
                return e;
            }
        }
        return null;
    }

    /** The rows of the entry's tax category. */
    public QFilter getFilter() {
        return new QFilter("taxtype", "=", taxCategoryId);
    }
}
