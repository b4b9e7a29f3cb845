/*
 * Runs the tax-calculation share-plan form (entity "tctb_jsfa_shareplan") on the same abstract
 * base as the provision variant. On open it sets a localized caption. The org and rule F7 filters
 * use the same exclusion logic, and the plan loaders delegate to TaxSharePlanBusiness. This class
 * overrides no editability or save-permission hooks.
 */
package kd.taxc.tctb.formplugin.shareplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tctb.business.shareplan.TaxSharePlanBusiness;

public class TaxSharePlanFormPlugin extends AbstractSharePlanFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("计税共享方案", "TaxSharePlanFormPlugin_0", "taxc-tctb-formplugin", new Object[0]));
    }


    @Override
    protected void setOrgFilter(BeforeF7SelectEvent event) {
        // The offered orgs are tax orgs drawn from the user's permitted orgs, minus those already
        // present in the selected plan row. Org rows with no pk or no org are ignored.
        List<Long> permOrgs = getPermOrgs();
        List<DynamicObject> orgs = TaxSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(permOrgs);
        List<Long> orgIds = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection planEntity = getModel().getEntryEntity("planentity");
        DynamicObject row = planEntity.get(getSelectRows());
        List<Long> entityOrgIds = row.getDynamicObjectCollection("orgentity").stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("org") != null).map(v -> v.getLong("org.id")).collect(Collectors.toList());
        QFilter inOrgFilter = new QFilter("id", "in", orgIds);
        QFilter notInOrgFilter =new QFilter("id", "not in", entityOrgIds);
        event.getCustomQFilters().add(inOrgFilter);
        event.getCustomQFilters().add(notInOrgFilter);
    }
    
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        DynamicObjectCollection rules = getModel().getEntryEntity("ruleentity");
        // Rules already chosen in the rule entries are filtered out of the rule F7.
        List<Long> ruleIds = rules.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null).map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter =new QFilter("id", "not in", ruleIds);
        event.getCustomQFilters().add(ruleIdsFilter);
    }

    
    protected DynamicObject[] loadPlanDatas() {
        // Passes null ids to the business query and returns whatever set of plans that query
        // yields.
        return TaxSharePlanBusiness.queryTaxSharePlanByIds(null);
    }

    
    protected DynamicObject loadPlanData(Long id) {
        return TaxSharePlanBusiness.queryTaxSharePlanById(id);
    }

    
    protected String getSharePlanEntityName() {
        // The base class uses this entity name to bind the form to its share-plan records.
        return "tctb_jsfa_shareplan";
    }
}
