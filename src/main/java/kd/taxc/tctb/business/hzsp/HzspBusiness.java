/*
 * Reads summary bill types and summary rule share plans, and shares rules through those plans.
 * Bill type reads load only the listed fields. Share plan work is handed to SharePlanBusiness with
 * the summary share plan entity number, so the generic query and merge logic there applies.
 */
package kd.taxc.tctb.business.hzsp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.business.shareplan.SharePlanBusiness;

/**
 * Summary approval: the bill types (tctb_hzsp_billtype), which map the fields of a summary bill
 * (hzspbillname) onto a business bill (billname), and the share plans of the rules.
 */
public class HzspBusiness {
    private static final String BILL_TYPE = "tctb_hzsp_billtype";
    private static final String SHARE_PLAN = "tctb_hzsp_rule_shareplan";

    /** The bill type with its three mapping entries, or null. */
    public DynamicObject queryBizBillObjectTypeById(Long id) {
        return BusinessDataServiceHelper.loadSingle(BILL_TYPE, "id,billname,hzspbillname,entryentity,entryentity1,entryentity2",
                new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The number of the business bill the bill type maps onto, or null. */
    public String queryBizBillTypeById(Long id) {
        DynamicObject billType = queryBizBillObjectTypeById(id);
        // Reads the number through the billname reference; a missing bill type gives null rather
        // than an exception.
        return billType == null ? null : billType.getString("billname.number");
    }

    /** The share plans of the ids, or every plan when ids is null. */
    public DynamicObject[] queryHzspRuleSharePlanByIds(List<Long> ids) {
        return SharePlanBusiness.queryByIds(SHARE_PLAN, ids);
    }

    public DynamicObject queryHzspRuleSharePlanById(Long id) {
        return SharePlanBusiness.queryById(SHARE_PLAN, id);
    }

    /** Shares the rules through the share plans. */
    public OperationResult specifiedSharing(List<Long> sharePlanIds, List<Long> ruleIds) {
        // Rules a plan already holds are kept and not duplicated, and plans or rules not found
        // come back as errors in the result.
        return SharePlanBusiness.assignRules(SHARE_PLAN, sharePlanIds, ruleIds);
    }
}
