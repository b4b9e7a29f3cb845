/*
 * Holds the logic shared by all share plan kinds, keyed by the entity number the caller passes:
 * loading plans with their org and rule rows, finding taxpayer tax orgs, and adding rules to
 * plans. assignRules loads the rules once. For each plan it merges in the missing rules and saves
 * the plan. Errors and saved plan ids are gathered in one OperationResult.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What every kind of share plan has: a number and name, the orgs sharing it (orgentity.org) and the
 * rules or plans shared (ruleentity.rule).
 */
public class SharePlanBusiness {
    /**
     * Both entry collections are loaded, so assignRules can read and extend ruleentity on the plan
     * it loads.
     */
    private static final String FIELDS = "id,number,name,orgentity.org,ruleentity.rule";

    /** The plans of the ids, or every plan when ids is null. */
    public static DynamicObject[] queryByIds(String entity, List<Long> ids) {
        QFilter[] filters = ids == null ? null : new QFilter[] {new QFilter("id", "in", ids)};
        return BusinessDataServiceHelper.load(entity, FIELDS, filters);
    }

    public static DynamicObject queryById(String entity, Long id) {
        return BusinessDataServiceHelper.loadSingle(entity, FIELDS, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The tax orgs among the orgs that are taxpayers. */
    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // Filters on the tax org's own id together with the taxpayer flag.
        return Arrays.asList(BusinessDataServiceHelper.load("bastax_taxorg", "id",
                new QFilter[] {new QFilter("id", "in", orgIds), new QFilter("istaxpayer", "=", Boolean.TRUE)}));
    }

    /** Shares every rule through every plan; rules a plan already shares are left as they are. */
    public static OperationResult assignRules(String entity, List<Long> planIds, List<Long> ruleIds) {
        OperationResult result = new OperationResult();
        // The base entity of the plan's rule property decides which rule entity to load, so one
        // method serves every share plan kind.
        BasedataProp ruleProp = (BasedataProp) EntityMetadataCache.getDataEntityType(entity).findProperty("rule");
        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleIds.toArray(),
                EntityMetadataCache.getDataEntityType(ruleProp.getBaseEntityId()));
        // Fewer loaded rules than ids means some are gone; an error is recorded, but the loaded
        // rules are still shared.
        if (rules.length < ruleIds.size()) {
            result.getErrors().add(ResManager.loadKDString("所选规则已被删除，请刷新后重试。", "SharePlanBusiness_0", "taxc-tctb-business"));
        }
        for (Long planId : planIds) {
            DynamicObject plan = queryById(entity, planId);
            if (plan == null) {
                result.getErrors().add(ResManager.loadKDString("共享方案%s不存在，可能已被删除。", "SharePlanBusiness_1", "taxc-tctb-business", planId));
                // A missing plan is reported and skipped, while the remaining plans are still
                // processed.
                continue;
            }
            DynamicObjectCollection rows = plan.getDynamicObjectCollection("ruleentity");
            Set<Long> shared = new HashSet<>();
            // Seeding the set with the rules already present makes add return false for them, so
            // each rule appears once per plan. For example, a plan with rules 1 and 2, given 2 and
            // 3, gains only 3.
            rows.forEach(r -> shared.add(r.getLong("rule.id")));
            for (DynamicObject rule : rules) {
                if (shared.add((Long) rule.getPkValue())) {
                    rows.addNew().set("rule", rule);
                }
            }
            // The plan is saved even when no rule was added.
            SaveServiceHelper.save(new DynamicObject[] {plan});
            result.getSuccessPkIds().add(planId);
        }
        // Success only when no error was recorded, even if some plans were saved; their ids stay
        // in the success list.
        result.setSuccess(result.getErrors().isEmpty());
        if (!result.isSuccess()) {
            // On failure the errors are joined, one per line, into the message.
            result.setMessage(String.join("\n", result.getErrors()));
        }
        return result;
    }
}
