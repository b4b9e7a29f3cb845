/*
 * Loads provision rules by id and shares rules through provision share plans, passing the share
 * plan entity to the generic SharePlanBusiness logic.
 */
package kd.taxc.tctb.business.provision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.business.shareplan.SharePlanBusiness;

/** The provision rules (tctb_jtgz_rules) and their share plans (tctb_jtgz_shareplan). */
public class ProvisionRuleBusiness {
    public static DynamicObject[] queryProvisionRuleByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load("tctb_jtgz_rules", "id,number,name,enable", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** Shares the rules through the share plans. */
    public static OperationResult specifiedSharing(List<Long> sharePlanIds, List<Long> ruleIds) {
        // Plans keep rules they already share, and missing plans or rules are reported as errors
        // in the result.
        return SharePlanBusiness.assignRules("tctb_jtgz_shareplan", sharePlanIds, ruleIds);
    }
}
