// Replacement for the sibling module kd.taxc.bdtaxr: the share-plan form. It lists the plans of an entity with
// their orgs (planentity / orgentity), shows the selected plan (id, number, name) with its rules (ruleentity),
// routes the org and rule F7s to setOrgFilter / setRuleFilter, and saves the plan after beforeSavePlan.
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, RowClickEventListener {
    private static final String PLAN_ENTRY = "planentity";
    private static final String ORG_ENTRY = "orgentity";
    private static final String RULE_ENTRY = "ruleentity";
    private static final String PERM_VIEW = "47150e89000000ac";

    protected abstract DynamicObject[] loadPlanDatas();

    protected abstract DynamicObject loadPlanData(Long id);

    protected abstract String getSharePlanEntityName();

    /** Whether the plan may be saved; a plugin that refuses shows why. */
    protected boolean beforeSavePlan() {
        return true;
    }

    /** The org F7 offers the orgs the user may see. */
    protected void setOrgFilter(BeforeF7SelectEvent event) {
        event.getCustomQFilters().add(new QFilter("id", "in", getPermOrgs()));
    }

    protected void setRuleFilter(BeforeF7SelectEvent event) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit rule = getControl("rule");
        rule.addBeforeF7SelectListener(this);
        EntryGrid plans = getControl(PLAN_ENTRY);
        plans.addRowClickListener(this);
        addClickListeners("btnnew", "btnsave");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        showPlans(null);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("org".equals(name)) {
            setOrgFilter(event);
        } else if ("rule".equals(name)) {
            setRuleFilter(event);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        showPlan(evt.getRow());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnnew".equals(key)) {
            showPlan(getModel().createNewEntryRow(PLAN_ENTRY));
        } else if ("btnsave".equals(key) && beforeSavePlan()) {
            savePlan();
        }
    }

    /** The orgs on which the user may see the share plans. */
    protected List<Long> getPermOrgs() {
        return PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                getView().getFormShowParameter().getAppId(), getSharePlanEntityName(), PERM_VIEW).getData();
    }

    /** The index of the selected plan row. */
    protected int getSelectRows() {
        int[] rows = ((EntryGrid) getControl(PLAN_ENTRY)).getSelectRows();
        return rows.length > 0 ? rows[0] : getModel().getEntryCurrentRowIndex(PLAN_ENTRY);
    }

    protected void setEditEnable(boolean enable) {
        getView().setEnable(enable, "number", "name", ORG_ENTRY, RULE_ENTRY, "btnsave");
    }

    private void showPlans(Object selectedPk) {
        IDataModel model = getModel();
        model.deleteEntryData(PLAN_ENTRY);
        int selected = 0;
        for (DynamicObject plan : loadPlanDatas()) {
            int row = model.createNewEntryRow(PLAN_ENTRY);
            model.setValue("plan", plan, row);
            for (DynamicObject org : plan.getDynamicObjectCollection(ORG_ENTRY)) {
                model.createNewEntryRow(ORG_ENTRY, org);
            }
            if (plan.getPkValue().equals(selectedPk)) {
                selected = row;
            }
        }
        showPlan(model.getEntryRowCount(PLAN_ENTRY) == 0 ? -1 : selected);
    }

    private void showPlan(int row) {
        IDataModel model = getModel();
        DynamicObject ref = row < 0 ? null : (DynamicObject) model.getValue("plan", row);
        DynamicObject plan = ref == null ? null : loadPlanData((Long) ref.getPkValue());
        if (row >= 0) {
            ((EntryGrid) getControl(PLAN_ENTRY)).selectRows(row);
        }
        model.deleteEntryData(RULE_ENTRY);
        model.setValue("id", plan == null ? 0L : plan.getPkValue());
        model.setValue("number", plan == null ? null : plan.getString("number"));
        model.setValue("name", plan == null ? null : plan.getString("name"));
        if (plan != null) {
            for (DynamicObject rule : plan.getDynamicObjectCollection(RULE_ENTRY)) {
                model.createNewEntryRow(RULE_ENTRY, rule);
            }
        }
    }

    private void savePlan() {
        IDataModel model = getModel();
        Long id = (Long) model.getValue("id");
        DynamicObject plan = id == null || id == 0L
                ? BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName()) : loadPlanData(id);
        plan.set("number", model.getValue("number"));
        plan.set("name", model.getValue("name"));
        DynamicObject planRow = model.getEntryRowEntity(PLAN_ENTRY, getSelectRows());
        copyRows(planRow == null ? null : planRow.getDynamicObjectCollection(ORG_ENTRY), plan, ORG_ENTRY, "org");
        copyRows(model.getEntryEntity(RULE_ENTRY), plan, RULE_ENTRY, "rule");
        SaveServiceHelper.save(new DynamicObject[] {plan});
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractSharePlanFormPlugin_0", "taxc-bdtaxr-formplugin"));
        showPlans(plan.getPkValue());
    }

    private static void copyRows(DynamicObjectCollection from, DynamicObject plan, String entry, String field) {
        DynamicObjectCollection to = plan.getDynamicObjectCollection(entry);
        to.clear();
        if (from != null) {
            for (DynamicObject row : from) {
                if (row.getDynamicObject(field) != null) {
                    to.addNew().set(field, row.getDynamicObject(field));
                }
            }
        }
    }
}
