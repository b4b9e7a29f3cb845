package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计提共享方案【tctb_jtfa_shareplan】查询
 */
public class ProvisionSharePlanBusiness {
    private static final String ENTITY = "tctb_jtfa_shareplan";

    /**
     * The provision share plans shared with any of the orgs (planentity.orgentity.org) that hold a
     * provision plan of the tax category; each keeps in ruleentity only the plans of that category.
     */
    public static DynamicObjectCollection querySharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId) {
        QFilter[] filters = {new QFilter("planentity.orgentity.org.id", "in", orgIds),
            new QFilter("ruleentity.rule.taxtype.id", "=", categoryId)};
        DynamicObjectCollection plans = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), null);
        for (DynamicObject plan : BusinessDataServiceHelper.load(ENTITY, "id,ruleentity.rule", filters)) {
            plan.getDynamicObjectCollection("ruleentity").removeIf(row -> row.getLong("rule.taxtype.id") != categoryId);
            plans.add(plan);
        }
        return plans;
    }
}
