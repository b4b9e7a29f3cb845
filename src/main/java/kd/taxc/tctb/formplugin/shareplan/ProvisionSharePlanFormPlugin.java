/*
 * Runs the provision share-plan form (entity "tctb_jtfa_shareplan") on top of
 * AbstractSharePlanFormPlugin. It supplies the entity name and plan loaders and excludes
 * already-chosen orgs and rules from the F7 lookups. A record with no id is treated as new and is
 * checked against the "new" permission; any other record is checked against the "update"
 * permission. That check sets editability after binding and whenever "number" changes, and it
 * blocks saving with an error notification.
 */
package kd.taxc.tctb.formplugin.shareplan;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;

public class ProvisionSharePlanFormPlugin extends AbstractSharePlanFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        settingEditable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String k = e.getProperty().getName();
        // Editability is recomputed when "number" changes, because the id check can give a
        // different result at that point.
        if ("number".equals(k)) {
            settingEditable();
        }
    }

    private void settingEditable() {
        Long id = (Long) getModel().getValue("id");
        // An id of null or 0 marks an unsaved record, so the "new" permission applies instead of
        // "update".
        if (id == null || id == 0L) {
            //新增
            if (!hasNewPerm()) {
                setEditEnable(false);
            } else {
                setEditEnable(true);
            }
        } else {
            //修改
            if (!hasUpdatePerm()) {
                setEditEnable(false);
            } else {
                setEditEnable(true);
            }
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    protected void setOrgFilter(BeforeF7SelectEvent event) {
        // The org F7 offers tax orgs derived from the user's permitted orgs. Orgs already listed
        // in the selected plan row's org entries are left out, which prevents duplicates within a
        // row.
        List<Long> permOrgs = getPermOrgs();
        List<DynamicObject> orgs = ProvisionSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(permOrgs);
        List<Long> orgIds = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection planEntity = getModel().getEntryEntity("planentity");
        DynamicObject row = planEntity.get(getSelectRows());
        // Org rows with no pk or no org value are skipped, so they never reach the "not in"
        // filter.
        List<Long> entityOrgIds = row.getDynamicObjectCollection("orgentity").stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("org") != null).map(v -> v.getLong("org.id")).collect(Collectors.toList());
        QFilter inOrgFilter = new QFilter("id", "in", orgIds);
        QFilter notInOrgFilter = new QFilter("id", "not in", entityOrgIds);
        event.getCustomQFilters().add(inOrgFilter);
        event.getCustomQFilters().add(notInOrgFilter);
    }
    
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        DynamicObjectCollection rules = getModel().getEntryEntity("ruleentity");
        // Rules already present in the rule entries are excluded from the rule F7, so one rule
        // cannot be added twice.
        List<Long> ruleIds = rules.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null).map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter =new QFilter("id", "not in", ruleIds);
        event.getCustomQFilters().add(ruleIdsFilter);
    }

    
    protected DynamicObject[] loadPlanDatas() {
        return ProvisionSharePlanBusiness.querySharePlanByIds(null);
    }

    
    protected DynamicObject loadPlanData(Long id) {
        return ProvisionSharePlanBusiness.querySharePlanById(id);
    }

    
    protected String getSharePlanEntityName() {
        return "tctb_jtfa_shareplan";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    
    /**
     * Save continues only when the permission check passes. A false result stops the save after
     * the error is shown.
     */
    protected boolean beforeSavePlan() {
        return checkPermBeforeSave();
    }

    private boolean checkPermBeforeSave() {
        Long id = (Long) getModel().getValue("id");
        //查看单据数据状态
        if (id == null || id == 0L) {
            //新增
            if (!hasNewPerm()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“共享计税方案”的“新增”权限，请联系管理员。", "ProvisionSharePlanFormPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                return false;
            }
        } else {
            //修改
            if (!hasUpdatePerm()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“共享计税方案”的“修改”权限，请联系管理员。", "ProvisionSharePlanFormPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean hasNewPerm() {
        return hasPerm("47156aff000000ac");
    }

    private boolean hasUpdatePerm() {
        return hasPerm("4715a0df000000ac");
    }

    private boolean hasPerm(String permId) {
        // Checks the current user's permission on the "tctb" app and the
        // "tctb_jtfa_shareplan_form" form for the given permission item id.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "tctb", "tctb_jtfa_shareplan_form", permId);
    }
}
