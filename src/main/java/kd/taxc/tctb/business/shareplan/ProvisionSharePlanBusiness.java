package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The provision share plans (tctb_jtfa_shareplan): the provision plans (ruleentity.rule) the orgs share. */
public class ProvisionSharePlanBusiness {
    private static final String ENTITY = "tctb_jtfa_shareplan";

    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        return SharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
    }

    /** The plans of the ids, or every plan when ids is null. */
    public static DynamicObject[] querySharePlanByIds(List<Long> ids) {
        return SharePlanBusiness.queryByIds(ENTITY, ids);
    }

    public static DynamicObject querySharePlanById(Long id) {
        return SharePlanBusiness.queryById(ENTITY, id);
    }
}
