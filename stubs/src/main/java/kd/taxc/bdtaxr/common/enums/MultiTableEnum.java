// Replacement for the sibling module kd.taxc.bdtaxr: the multi-table declarations, their main table and model.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public enum MultiTableEnum {
    TSC("tpo_declare_main_tsc", "tsc");

    private final String declareMainTable;
    private final String model;

    MultiTableEnum(String declareMainTable, String model) {
        this.declareMainTable = declareMainTable;
        this.model = model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getModel() {
        return model;
    }

    /** The id of the declaration model (tpo_declare_model) of the number, 0 when there is none. */
    public static Long getModelIdByNumber(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("tpo_declare_model", "id", new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }
}
