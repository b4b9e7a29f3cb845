/*
 * Finds the enabled write-off record configurations (tctb_wf_recordconf) for one target object and
 * one source bill, on behalf of the type form.
 */
package kd.taxc.tctb.business.writeoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Write-off type rules shared by the type form.
 */
public class WfTypeBusiness {
    private static final String WF_RECORD_CONF = "tctb_wf_recordconf";

    /**
     * The ids of the enabled record configurations that store records of the bill into the record
     * storage: the same configurations the type form's wfconf picker offers.
     */
    public static List<Object> getRecordConfIds(Object targetObjPk, Object wfBillPk) {
        // The three conditions are AND-ed: target object, source bill, and enable "1". No match
        // yields an empty list, never null.
        QFilter filter = new QFilter("targetobj", "=", targetObjPk);
        filter.and("sourcebill", "=", wfBillPk);
        filter.and("enable", "=", "1");
        List<Object> ids = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query(WF_RECORD_CONF, "id", filter.toArray())) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
