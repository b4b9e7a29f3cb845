/*
 * Reads provision share plans and narrows them to one tax category. Plain queries and tax org
 * lookups are handed to SharePlanBusiness with this entity's number. The category query loads
 * matching plans, trims each plan's rule rows in memory, and gathers the plans into a new
 * collection typed by the entity.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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

    /**
     * The plans shared with any of the orgs that hold a provision plan of the tax category; each keeps
     * in ruleentity only the plans of that category.
     */
    public static DynamicObjectCollection querySharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId) {
        // The database keeps a plan when any org row is in the list and any rule row has the
        // category; its other rule rows still come back and are removed below.
        QFilter[] filters = {new QFilter("orgentity.org.id", "in", orgIds),
            new QFilter("ruleentity.rule.taxtype.id", "=", categoryId)};
        // An empty collection of the plan type, with no parent, gathers the trimmed plans.
        DynamicObjectCollection plans = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), null);
        for (DynamicObject plan : BusinessDataServiceHelper.load(ENTITY, "id,ruleentity.rule", filters)) {
            // Example: a plan sharing rules of categories 1 and 2, queried for 2, keeps only the
            // rule of category 2.
            plan.getDynamicObjectCollection("ruleentity").removeIf(row -> row.getLong("rule.taxtype.id") != categoryId);
            plans.add(plan);
        }
        return plans;
    }
}
