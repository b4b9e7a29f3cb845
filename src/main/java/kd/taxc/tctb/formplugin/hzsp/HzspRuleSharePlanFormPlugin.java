/*
 * Share plan form for summary approval rules, filling the hooks of AbstractSharePlanFormPlugin.
 * Plans are loaded through HzspBusiness under entity "tctb_hzsp_rule_shareplan", and two pickers
 * are narrowed. The org picker receives the main-org function and view scheme of the business bill
 * behind the first rule in "ruleentity", and the rule picker hides rules already on the grid.
 */
package kd.taxc.tctb.formplugin.hzsp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tctb.business.hzsp.HzspBusiness;

public class HzspRuleSharePlanFormPlugin extends AbstractSharePlanFormPlugin {
    HzspBusiness hzspBusiness = new HzspBusiness();

    protected DynamicObject[] loadPlanDatas() {
        return hzspBusiness.queryHzspRuleSharePlanByIds(null);
    }

    protected DynamicObject loadPlanData(Long id) {
        return hzspBusiness.queryHzspRuleSharePlanById(id);
    }

    protected String getSharePlanEntityName() {
        return "tctb_hzsp_rule_shareplan";
    }

    @Override
    protected void setOrgFilter(BeforeF7SelectEvent event) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity("ruleentity");
        // With no rule rows, the org picker gets neither the custom parameters nor the base
        // filter.
        if(doc.size()>0) {
            // Only the first rule row decides the org settings.
            DynamicObject rule = doc.get(0).getDynamicObject("rule");
            if(null!=rule) {
                DynamicObject dy = rule.getDynamicObject("hzspbilltype");
                if(null!=dy) {
                    String key = this.hzspBusiness.queryBizBillTypeById((Long) dy.getPkValue());
                    MainEntityType billnameEntityType = EntityMetadataCache.getDataEntityType(key);
                    for(IDataEntityProperty dp : billnameEntityType.getProperties()) {
                        // Only the property that is the bill's declared main org supplies the
                        // parameters.
                        if(dp instanceof MainOrgProp && dp.getName().equals(billnameEntityType.getMainOrg())) {
                            MainOrgProp mainOrgProp = (MainOrgProp) dp;
                            FormShowParameter showParam = event.getFormShowParameter();
                            // The view scheme is read only when an org function is set.
                            if(null!=mainOrgProp.getOrgFunc()) {
                                showParam.getCustomParams().put("orgFuncId", mainOrgProp.getOrgFunc());
                                showParam.getCustomParams().put("orgViewSchemeNumber", mainOrgProp.getOrgViewScheme().getNumber());
                            }
                        }
                    }
                }
            }else {
                // An empty rule on the first row shows a tip, but the base filter is still
                // applied.
                this.getView().showTipNotification(ResManager.loadKDString("请先选择汇总审批规则。", "HzspRuleSharePlanFormPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            }
            super.setOrgFilter(event);
        }
    }

    protected void setRuleFilter(BeforeF7SelectEvent event) {
        ((ListShowParameter)event.getFormShowParameter()).setShowApproved(false);

        DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
        //去掉已添加规则Ids
        List<Long> ruleIds =rules.stream().filter(o->o.getPkValue()!=null && o.getDynamicObject("rule")!=null).map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        // Excluding the collected ids stops the same rule from being added twice.
        QFilter ruleIdsFilter= new QFilter("id", "not in",ruleIds);
        event.getCustomQFilters().add(ruleIdsFilter);
    }



}
