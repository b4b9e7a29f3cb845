/*
 * Backs the editing form of a tax parameter plan, which ties a list of parameter name and value
 * rows to a list of organizations. Pickers narrow their choices: parameter names come from the
 * user's current organization, and values come from the chosen parameter's allowed keys. After a
 * pick, value selections are checked against the parameter's rules. Before a save, the plan is
 * rejected if any org and parameter pair already appears in another plan. A save-copy flow passes
 * the saved record's id through the page cache, so newly created data can be filled from that
 * record's rows.
 */
package kd.taxc.tctb.formplugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.formula.utils.JsonUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamPlanPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final String PARAM_NAME = "paramname";

    private static final String PARAM_VALUE = "paramvalue";

    private static final String ORG = "org";

    private static final String PARAM_ENTRY = "paramentry";

    private static final String ORG_ENTRY = "orgentry";

    private static final String TCTB_TAXPARAM_PLAN = "tctb_taxparam_plan";

    /**
     * Used both as the toolbar item key and as the page-cache flag that marks a pending save-copy;
     * the flag is set in beforeItemClick and cleared in afterDoOperation.
     */
    private static final String SAVECOPY = "savecopy";

    /**
     * Page-cache key holding the primary key of a record saved through save-copy;
     * afterCreateNewData reads it once and then removes it.
     */
    private static final String SAVECOPYID = "savecopyid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Parameter name and value get both picker hooks, but organization only gets the before
        // hook, so afterF7Select fires only for parameter name and value.
        BasedataEdit paramEdit = getControl(PARAM_NAME);
        paramEdit.addBeforeF7SelectListener(this);
        paramEdit.addAfterF7SelectListener(this);
        BasedataEdit paramValEdit = getControl(PARAM_VALUE);
        paramValEdit.addBeforeF7SelectListener(this);
        paramValEdit.addAfterF7SelectListener(this);
        BasedataEdit orgEdit = getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);
        // The toolbar listener is what routes bar_save and savecopy clicks to beforeItemClick for
        // the duplicate check.
        Toolbar toolbarMain = getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The id is present only after a successful save that followed a savecopy click; otherwise
        // new data keeps its defaults.
        String id = this.getPageCache().get(SAVECOPYID);
        if (StringUtil.isNotBlank(id)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id),
                    this.getModel().getDataEntityType());
            DynamicObjectCollection params = dynamicObject.getDynamicObjectCollection(PARAM_ENTRY);
            // Clearing the entries first keeps default rows from mixing with the copied ones; only
            // name, value and org are copied, so other row fields start empty.
            this.getModel().deleteEntryData(PARAM_ENTRY);
            params.stream().forEach(o -> {
                int rowIndex = this.getModel().createNewEntryRow(PARAM_ENTRY);
                this.getModel().setValue(PARAM_NAME, o.get(PARAM_NAME), rowIndex);
                this.getModel().setValue(PARAM_VALUE, o.get(PARAM_VALUE), rowIndex);
            });
            DynamicObjectCollection orgs = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);
            this.getModel().deleteEntryData(ORG_ENTRY);
            orgs.stream().forEach(o -> {
                int rowIndex = this.getModel().createNewEntryRow(ORG_ENTRY);
                this.getModel().setValue(ORG, o.get(ORG), rowIndex);
            });
            // Removing the id means only the next creation of new data copies from that record.
            this.getPageCache().remove(SAVECOPYID);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PARAM_NAME)) {
            Long userDefaultOrgID = RequestContext.get().getOrgId();
            TaxParamListPlugin plugin = new TaxParamListPlugin();
            List<Long> orgIds = new ArrayList<>();
            orgIds.add(userDefaultOrgID);
            // Drain data is locked for the current organization before the parameter list opens.
            plugin.lockDrainData(orgIds);
            QFilter paramFilter = new QFilter("org.id", "=", userDefaultOrgID);
            // This OR excludes only rows that have both this group and the key importisaudit; rows
            // that match just one of the two still appear.
            QFilter paramFilter2 = new QFilter("group", "!=", "/RFP+MBMR+I6").or((new QFilter("paramkey", "!=", "importisaudit")));
            beforeF7SelectEvent.getCustomQFilters().add(paramFilter.and(paramFilter2));
            // Passes the custom parameter hide=1 to the picker form that opens.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("hide","1");
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PARAM_VALUE)) {
            int curIndex = beforeF7SelectEvent.getRow();
            DynamicObject param = (DynamicObject) this.getModel().getValue(PARAM_NAME, curIndex);
            if (null != param) {
                // avalibleval is parsed as a JSON map, and only its keys are used: a map with keys
                // A and B limits the value list to records whose key is A or B.
                Map<String, String> avalible = JsonUtils.strToMap(param.getString("avalibleval"));
                QFilter paramFilter = new QFilter("key", "in", avalible.keySet());
                beforeF7SelectEvent.getCustomQFilters().add(paramFilter);
            } else {
                // Without a parameter name there is no allowed-value list to filter by, so the
                // picker is cancelled.
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择参数名称", "TaxParamPlanPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String op = evt.getItemKey();
        if (StringUtil.equalsIgnoreCase(op, "bar_save")) {
            // Both save buttons share the same duplicate check, and a duplicate cancels the click
            // before any operation runs.
            if (duplicate()) {
                evt.setCancel(true);
            }
        } else if (StringUtil.equalsIgnoreCase(op, SAVECOPY)) {
            if (duplicate()) {
                evt.setCancel(true);
            } else {
                // The flag is set only when the check passes, so a cancelled click never leaves a
                // pending copy.
                this.getPageCache().put(SAVECOPY, "1");
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The row comes from the parameter entry's current row rather than from the event, so it
        // assumes the pick was made on that row.
        int index = this.getModel().getEntryCurrentRowIndex(PARAM_ENTRY);
        String paramKey = this.getModel().getEntryRowEntity(PARAM_ENTRY, index).getString("paramname.paramkey");
        if (afterF7SelectEvent.getSource() instanceof MulBasedataEdit) {
            int selectNum = afterF7SelectEvent.getListSelectedRowCollection().size();
            // Checks run only for the parameter value field and only when two or more records were
            // picked; a single pick is never checked.
            if (StringUtil.equalsIgnoreCase(PARAM_VALUE, ((MulBasedataEdit) afterF7SelectEvent.getSource()).getKey()) && selectNum > 1) {
                String isMul = this.getModel().getEntryRowEntity(PARAM_ENTRY, index).getDynamicObject(PARAM_NAME).getString("ismultiple");
                // The two checks are independent, so one pick can clear the value and show both
                // messages.
                if (StringUtil.equalsIgnoreCase(isMul, "0")) {
                    this.getModel().setValue(PARAM_VALUE, null, index);
                    this.getView().showErrorNotification(ResManager.loadKDString("该参数不支持多选。", "TaxParamPlanPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                }
                // 同一账簿的本年选项与上年选项不能同时选择
                if (StringUtil.equalsIgnoreCase(paramKey, "hjtzrznd") || StringUtil.equalsIgnoreCase(paramKey, "sjtzrznd")) {
                    List<ListSelectedRow> selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
                    List<String> keys = new ArrayList<>();
                    for (ListSelectedRow selectedRow : selectedRows) {
                        // Picked records are compared by number, for example jtzt_bn with jtzt_sn.
                        keys.add(selectedRow.getNumber());
                    }
                    if ((keys.contains("jtzt_bn") && keys.contains("jtzt_sn")) || (keys.contains("bdzt_bn") && keys.contains("bdzt_sn"))) {
                        this.getModel().setValue(PARAM_VALUE, null, index);
                        this.getView().showErrorNotification(ResManager.loadKDString("同一账簿的本年选项与上年选项不能同时选择，请修改。", "TaxParamPlanPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (StringUtil.equalsIgnoreCase(e.getProperty().getName(), PARAM_NAME)) {
            // Only the first change in the set is handled; clearing the value keeps a value chosen
            // for the old parameter from staying with the new one.
            int index = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(PARAM_VALUE, null, index);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // A plain save leaves no copy id behind, because the id is stored only when the
            // savecopy flag is set.
            if (result.isSuccess() && StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY), "1")) {
                List<Object> ids = result.getSuccessPkIds();
                // Only the first saved primary key is kept, as the id for the next
                // afterCreateNewData.
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess", "1");
            }
            // The flag is cleared after every Save, successful or not, so a failed save-copy does
            // not carry over to a later save.
            this.getPageCache().remove(SAVECOPY);
        }
    }

    /**
     * Runs one lookup for each org row and parameter row pair; with 2 orgs and 3 parameters that
     * is up to 6 queries. It stops at the first match, shows one message and returns true. Empty
     * entries return false.
     */
    public Boolean duplicate() {
        DynamicObjectCollection orgEntrys = this.getModel().getEntryEntity(ORG_ENTRY);
        DynamicObjectCollection paramEntrys = this.getModel().getEntryEntity(PARAM_ENTRY);
        for (DynamicObject orgEntry : orgEntrys) {
            Long orgid = orgEntry.getLong("org.id");
            for (DynamicObject paramEntry : paramEntrys) {
                String paramKey = paramEntry.getString("paramname.paramkey");
                String groupid = paramEntry.getString("paramname.group.id");
                QFilter f1 = new QFilter("orgentry.org.id", "=", orgid);
                QFilter f2 = new QFilter("paramentry.paramname.paramkey", "=", paramKey);
                // Leaving out the current record's id keeps a saved plan from matching itself when
                // it is edited again.
                QFilter f3 = new QFilter("id", "!=", this.getModel().getValue("id"));
                // A match needs the same parameter key in the same group, so the same key under
                // another group is not a duplicate.
                QFilter f4 = new QFilter("paramentry.paramname.group.id", "=", groupid);
                DynamicObject exist = BusinessDataServiceHelper.loadSingle(TCTB_TAXPARAM_PLAN, "name,paramentry.paramname",
                        new QFilter[]{f1, f2, f3, f4});
                if (null != exist) {
                    StringBuilder buffer = new StringBuilder();
                    // The other plan's name fills both the fourth and fifth placeholders, pointing
                    // the user to the plan that already holds the setting.
                    buffer.append(String.format(ResManager.loadKDString("%1$s组织的%2$s应用%3$s参数已在%4$s方案中设置，请在%5$s方案中修改。", "TaxParamPlanPlugin_8", "taxc-tctb-formplugin", new Object[0]),
                            orgEntry.getString("org.name"), paramEntry.getString("paramname.group.name"), paramEntry.getString("paramname.paramname"),
                            exist.getString("name"), exist.getString("name")));
                    String msg = buffer.toString();
                    this.getView().showErrorNotification(msg);
                    return true;
                }
            }
        }
        return false;
    }
}
