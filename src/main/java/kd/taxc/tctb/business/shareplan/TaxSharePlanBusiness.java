/*
 * Reads tax-calculation share plans and taxpayer tax orgs, passing this entity's number to
 * SharePlanBusiness, which loads id, number, name and the org and rule rows.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The tax-calculation share plans (tctb_jsfa_shareplan). */
public class TaxSharePlanBusiness {
    private static final String ENTITY = "tctb_jsfa_shareplan";

    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        return SharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
    }

    /** The plans of the ids, or every plan when ids is null. */
    public static DynamicObject[] queryTaxSharePlanByIds(List<Long> ids) {
        return SharePlanBusiness.queryByIds(ENTITY, ids);
    }

    public static DynamicObject queryTaxSharePlanById(Long id) {
        return SharePlanBusiness.queryById(ENTITY, id);
    }
}
