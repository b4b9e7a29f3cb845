/*
 * Backs the edit form of a write-off type: a header field "targetobj", a grid of write-off
 * documents ("wfbillentry"), and under each document row a sub-grid of field mappings
 * ("wffieldsubentry"). registerListener wires button clicks, grid row clicks and F7 hooks, and
 * beforeDoOperation blocks row additions until their prerequisites are set. Clicks open pickers
 * (column tree, formula editor, filter editor, config list), each tagged with a CloseCallBack
 * action id. closedCallBack routes on that id to write the picked values back into the current
 * row. propertyChanged runs the cascades: a type change sets the document, a document change
 * resets the row and its sub-grid and re-picks "wfconf", a value-method change clears the mapping
 * and toggles which cells are editable.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.common.helper.PageShowHelper;
import kd.taxc.common.strategy.IColsSelectStrategy;
import kd.taxc.common.strategy.SimpleStrategy;
import kd.taxc.common.strategy.TypeSelectStategy;
import kd.taxc.common.util.ColsTreeUtil;
import kd.taxc.tctb.business.writeoff.WfTypeBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 核销类型编辑界面
 * 
 */
public class WfTypeEditPlugin extends AbstractFormPlugin implements RowClickEventListener, IBillPlugin , BeforeF7SelectListener {


    /**
     * Key of the document grid. It is used both as the entry key in the model and as the control
     * key that entryRowClick compares against.
     */
    private final static String WFBILLENTRY = "wfbillentry";

    /**
     * Key of the mapping sub-grid nested under each document row. Formula, field-pick and
     * value-method cells live on its rows.
     */
    private final static String WFFIELDSUBENTRY = "wffieldsubentry";


    /**
     * Only the document grid gets a row-click listener, so moving between document rows re-applies
     * the editable state of the mapping cells. Both F7 fields are hooked, but beforeF7Select
     * reacts only to "wfconf", so the "wfbilltype" lookup opens unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap2","advcontoolbarap3");
        this.addClickListeners("buttonap", "wffieldname", "wffieldformuladesc", "datefieldname", "orgfieldname",
                "filtercondition");
        EntryGrid wfEntryGrid = this.getControl(WFBILLENTRY);
        wfEntryGrid.addRowClickListener(this);
        
        BasedataEdit wfBillTypeBase = this.getControl("wfbilltype");
        wfBillTypeBase.addBeforeF7SelectListener(this);
        
        BasedataEdit wfConfBase = this.getControl("wfconf");
        wfConfBase.addBeforeF7SelectListener(this);

    }

    /**
     * Cancels row additions whose prerequisites are missing. "newentry" needs "targetobj" chosen
     * first, and both sub-row operations need a focused document row, because new mapping rows
     * belong to that parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        IDataModel model = this.getModel();
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            // 新增核销单据
            case "newentry": {
                DynamicObject targetObj = (DynamicObject) model.getValue("targetobj");
                if (targetObj == null) {
                    args.setCancel(true);
                    String cancelMessage = ResManager.loadKDString("请先选择“核销记录存储”。", "WfTypeEditPlugin_0", "taxc-tctb-formplugin", new Object[0]);
                    this.getView().showErrorNotification(cancelMessage);
                }
                break;
            }
            // 新增核销单据明细
            case "newentry_sub":
            case "newentry_sub2": {
                EntryGrid wfBillEntry = this.getControl("wfbillentry");
                // getFocusRow yields -1 when no document row is focused, which is the case the
                // guard cancels with an error notification.
                int billEntryFocusIndex = wfBillEntry.getEntryState().getFocusRow();
                if (-1 == billEntryFocusIndex) {
                    args.setCancel(true);
                    String cancelMessage = ResManager.loadKDString("请先选中核销单据。", "WfTypeEditPlugin_3", "taxc-tctb-formplugin", new Object[0]);
                    this.getView().showErrorNotification(cancelMessage);
                }
                break;
            }
            default:
                break;

        }
    }

    /**
     * After rows are added or removed, the edit state that setEnableByValueMethod controls is
     * recomputed. Document-row changes re-scan every mapping row. Mapping-row add and delete (only
     * "newentry_sub" and "deleteentry_sub" are matched) redo only the focused mapping row, and
     * nothing is done when no row is focused (-1).
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
            case "newentry": {
                EntryGrid wfBillEntry = this.getControl("wfbillentry");
                int billEntryFocusIndex = wfBillEntry.getEntryState().getFocusRow();
                if (-1 != billEntryFocusIndex) {
                    this.setSubEntryFieldEnable();
                }
                break;
            }
            case "deleteentry": {
                EntryGrid wfBillEntry = this.getControl("wfbillentry");
                int billEntryFocusIndex = wfBillEntry.getEntryState().getFocusRow();
                if (-1 != billEntryFocusIndex) {
                    this.setSubEntryFieldEnable();
                }
                break;
            }
            case "newentry_sub": {
                EntryGrid wfBillSubEntry = this.getControl("wffieldsubentry");
                int subEntryFocusIndex = wfBillSubEntry.getEntryState().getFocusRow();
                if (-1 != subEntryFocusIndex) {
                    this.setEnableByValueMethod(subEntryFocusIndex);
                }
                break;
            }
            case "deleteentry_sub": {
                EntryGrid wfBillSubEntry = this.getControl("wffieldsubentry");
                int subEntryFocusIndex = wfBillSubEntry.getEntryState().getFocusRow();
                if (-1 != subEntryFocusIndex) {
                    this.setEnableByValueMethod(subEntryFocusIndex);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Narrows the "wfconf" lookup to configs whose targetobj is the header's storage record, whose
     * sourcebill is this row's document, and whose enable flag is "1". If either value is missing,
     * the lookup is cancelled with a tip. The "wfconfCB" callback makes callBackWfconf write the
     * chosen id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        int rowIndex = e.getRow();
        
        if(proName.equals("wfconf")) {
            IDataModel model = this.getModel();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            DynamicObject wfRecord = (DynamicObject) model.getValue("targetobj");
            if (wfRecord == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“核销记录存储”。", "WfTypeEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                DynamicObject wfBill = (DynamicObject) model.getValue("wfbill", rowIndex);
                if (wfBill == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择当前行核销单据。", "WfTypeEditPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    QFilter qFilter = new QFilter("targetobj", "=", wfRecord.getPkValue());
                    qFilter.and("sourcebill", "=", wfBill.getPkValue());
                    qFilter.and("enable", "=", "1");
                    // setQFilters installs a one-element list, replacing whatever list filters the
                    // parameter already held, so only this filter narrows the shown configs.
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));

                    CloseCallBack closeCallBack = new CloseCallBack(this, "wfconfCB");
                    showParameter.setCloseCallBack(closeCallBack);
                }
            }
        }
    }

    /**
     * @Description: 根据赋值方式设置字段是否可按状态
     */
    private void setSubEntryFieldEnable() {

        // Walks each mapping row the model returns for the sub-entry key and applies the
        // value-method rule to it. A null collection leaves the view unchanged, and an empty one
        // does nothing.
        DynamicObjectCollection wffieldsubentry = this.getModel().getEntryEntity(WFFIELDSUBENTRY);
        if (wffieldsubentry != null) {
            for (int subRowIndex = 0; subRowIndex < wffieldsubentry.size(); subRowIndex++) {
                this.setEnableByValueMethod(subRowIndex);
            }
        }
    }

    /**
     * Reacts only to the document grid; the check on the control key filters out any other grid
     * that might report a row click here.
     */
    public void entryRowClick(RowClickEvent e) {
        Control control = (Control) e.getSource();
        if (WFBILLENTRY.equals(control.getKey())) {
            setSubEntryFieldEnable();
        }

    }

    /**
     * The three field-name keys share one column picker, and the key itself becomes the callback
     * action id. closedCallBack therefore receives "datefieldname", "orgfieldname" or
     * "wffieldname" back and knows which field to fill.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "datefieldname":
            case "orgfieldname":
            case "wffieldname": {
                this.openWfFieldName(key);
                break;
            }
            case "filtercondition": {
                this.clickFilterCondition();
                break;
            }
            case "wffieldformuladesc": {
                this.clickFormula();
                break;
            }
        }

    }

    /**
     * Opens the filter editor for the current document row, prefilled with the JSON stored in
     * "filterconditiondesc_tag". The row index and callback "filterconditionCB" are handed over.
     * Nothing opens while that row has no document, because the document's number names the entity
     * whose fields can be filtered.
     */
    public void clickFilterCondition() {
        // 实现公式 过滤器

        int entryCurrRow = this.getModel().getEntryCurrentRowIndex(WFBILLENTRY);
        DynamicObject wfBill = (DynamicObject) this.getModel().getValue("wfbill", entryCurrRow);
        if (wfBill == null) {
            return;
        } else {
            String entityNumber = wfBill.getString("number");
            String formulaJson = (String) this.getModel().getValue("filterconditiondesc_tag", entryCurrRow);
            PageShowHelper.showEntryFieldFilterForm(this, entityNumber, entryCurrRow, formulaJson, "filterconditionCB");
        }
    }

    /**
     * Opens the formula editor against the current document's entity, prefilled from the current
     * mapping row's "wffieldformula_tag". The "formulaCB" callback later writes the result back to
     * the current mapping row, not the document row.
     */
    private void clickFormula() {

        // 实现公式 过滤器

        int entryCurrRow = this.getModel().getEntryCurrentRowIndex(WFBILLENTRY);
        DynamicObject wfBill = (DynamicObject) this.getModel().getValue("wfbill", entryCurrRow);
        if (wfBill == null) {
            return;
        } else {
            String entityName = wfBill.getString("number");
            int subEntryCurrRow = this.getModel().getEntryCurrentRowIndex(WFFIELDSUBENTRY);
            String formulaJson = (String) this.getModel().getValue("wffieldformula_tag", subEntryCurrRow);
            PageShowHelper.showFormulaPage(this.getView(), entityName, formulaJson, new CloseCallBack(this, "formulaCB"));
        }
    }

    /**
     * The caption embeds the document's name. Date-field picks use a type strategy built on
     * DateProp and org picks one built on OrgProp, while "wffieldname" gets SimpleStrategy. The
     * tree lists the columns of the entity named by the document's number.
     */
    public void openWfFieldName(String key) {
        int entryCurrRow = this.getModel().getEntryCurrentRowIndex(WFBILLENTRY);
        DynamicObject wfBill = (DynamicObject) this.getModel().getValue("wfbill", entryCurrRow);
        if (wfBill == null) {
            return;
        } else {
            String caption = String.format(ResManager.loadKDString("选择“%s”字段", "WfTypeEditPlugin_2", "taxc-tctb-formplugin", new Object[0]), wfBill.getString("name"));
            IColsSelectStrategy strategy = null;
            if ("datefieldname".equals(key)) {
                strategy = new TypeSelectStategy(new DateProp());
            } else if ("orgfieldname".equals(key)) {
                strategy = new TypeSelectStategy(new OrgProp());
            } else {
                strategy = new SimpleStrategy();
            }
            PageShowHelper.showColsTreePage(this.getView(), wfBill.getString("number"), strategy,
                    new CloseCallBack(this, key), caption);
        }
    }

    /**
     * Date and org picks land on the current document row, field-name picks on the current mapping
     * row. "formulaCB" and "filterconditionCB" both parse returned JSON into a CRCondition before
     * storing it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case "datefieldname":                
            case "orgfieldname":
                this.updateConditionField(e.getActionId(), WFBILLENTRY, e);
                break;
            case "wffieldname": 
                this.updateConditionField(e.getActionId(), WFFIELDSUBENTRY, e);
                break;
            // 更新公式编辑的值
            case "formulaCB": {
                Object returnData = e.getReturnData();
                if (returnData != null) {
                    // The raw JSON is kept in "wffieldformula_tag" so the editor can be reopened
                    // prefilled, and the parsed condition's expression description is what the
                    // visible cell shows. A null parse result leaves both fields untouched.
                    CRCondition formula = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
                    int row = this.getModel().getEntryCurrentRowIndex(WFFIELDSUBENTRY);
                    if (formula != null) {
                        this.getModel().setValue("wffieldformula_tag", returnData.toString(), row);
                        this.getModel().setValue("wffieldformuladesc", formula.getExprDesc(), row);

                    }
                }
                break;
            }
            case "filterconditionCB": {
                this.callBackCondition(e);
                break;
            }
            case "wfconfCB": {
                this.callBackWfconf(e);
                break;
            }
        }
    }

    /**
     * @Description: 抽取一个 表单控件 字段key 为fieldkey 名称为 fieldname
     *               
     * @param fieldName 字段名称
     * @param entryKey 分录标识
     * @param e 关闭回调事件
     */
    private void updateConditionField(String fieldName, String entryKey, ClosedCallBackEvent e) {
        // The companion key field is derived by text substitution, e.g. "datefieldname" →
        // "datefieldkey", "orgfieldname" → "orgfieldkey", "wffieldname" → "wffieldkey".
        // String.replace swaps every "name" occurrence, so this relies on these keys containing it
        // once.
        String fieldKey = StringUtils.isNotEmpty(fieldName) ? fieldName.replace("name", "key") : "";
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        JSONArray billData = ColsTreeUtil.parseReturnData(e);
        if (billData != null && !billData.isEmpty()) {
            // Writes made between beginInit and endInit do not raise property-change events. That
            // keeps propertyChanged from firing for these two fields, and it is also why both
            // cells are then refreshed explicitly with updateView.
            this.getModel().beginInit();
            // Only the first selected tree node is used. Its "text" becomes the displayed name and
            // its "id" the stored key; an empty or null selection changes nothing.
            JSONObject info = billData.getJSONObject(0);
            this.getModel().setValue(fieldName, info.getString("text"), rowIndex);
            this.getModel().setValue(fieldKey, info.getString("id"), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(fieldName, rowIndex);
            this.getView().updateView(fieldKey, rowIndex);

        }
    }


    /**
     * Takes the primary key of the first row selected in the config list and stores it in "wfconf"
     * on the current document row. An empty selection leaves the field as it was.
     */
    private void callBackWfconf(ClosedCallBackEvent e) {

        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if (EmptyCheckUtils.isNotEmpty(returnData)) {
            Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
            int row = this.getModel().getEntryCurrentRowIndex(WFBILLENTRY);
            this.getModel().setValue("wfconf", primaryKeyValue, row);
        }
    }

    private void callBackCondition(ClosedCallBackEvent e) {

        Object returnData = e.getReturnData();
        if (returnData != null) {
            CRCondition condition = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
            if (condition != null) {
                // The target row comes from the page cache entry "entryrowindex" when one exists,
                // otherwise from the current document row. A cached value must be numeric text, or
                // Integer.parseInt throws.
                int row = this.getPageCache().get("entryrowindex") != null
                    ? Integer.parseInt(this.getPageCache().get("entryrowindex"))
                    : this.getModel().getEntryCurrentRowIndex(WFBILLENTRY);
                this.getModel().setValue("filterconditiondesc_tag", returnData.toString(), row);
                this.getModel().setValue("filtercondition", condition.getExprDesc(), row);
            }

        } 
    }

    /**
     * Only the first element of the change set is read, so its row index applies to the whole
     * event. Changing "wfbilltype" sets "wfbill", which re-enters this method under the "wfbill"
     * case and resets that row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = changeSet.getRowIndex();
        switch (proName) {
            case "wfbill":
                this.clearEntryRow(rowIndex);
                initEntryRow(rowIndex);
                break;
            case "wfbilltype":
                this.wfBillTypeChanged(rowIndex);
                break;
            case "valuemethod":
                this.valueMethodChange(rowIndex);
                this.setEnableByValueMethod(rowIndex);
                break;
            case "targetobj":
                this.wfRecordChanged();
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 清空行数据
     *               
     * @param rowIndex 行索引
     */
    public void clearEntryRow(int rowIndex) {
        this.getModel().setValue("datefieldname", "", rowIndex);
        this.getModel().setValue("datefieldkey", "", rowIndex);
        this.getModel().setValue("orgfieldname", "", rowIndex);
        this.getModel().setValue("orgfieldkey", "", rowIndex);
        this.getModel().setValue("filtercondition", "", rowIndex);
        this.getModel().setValue("filterconditiondesc", "", rowIndex);
        this.getModel().setValue("filterconditiondesc_tag", "", rowIndex);
        this.getModel().setValue("wfconf", null, rowIndex);
        
        initSubEntryRow(rowIndex);
    }
    
    /**
     * "wfconf" is filled automatically only when exactly one config id matches the storage record
     * and this document. With zero or several matches it is left as is, and on the "wfbill" path
     * clearEntryRow has already set it to null.
     */
    private void initEntryRow(int rowIndex) {
        DynamicObject record = (DynamicObject) this.getModel().getValue("targetobj");
        DynamicObject wfbill = (DynamicObject) this.getModel().getValue("wfbill", rowIndex);
        if (record == null || wfbill == null) {
            this.getModel().setValue("wfconf", null, rowIndex);
        } else {

            List<Object> wfRecordConf = WfTypeBusiness.getRecordConfIds(record.getPkValue(), wfbill.getPkValue());
            if (CollectionUtils.isNotEmpty(wfRecordConf) && wfRecordConf.size() == 1) {
                this.getModel().setValue("wfconf", wfRecordConf.get(0), rowIndex);
            }
        }
        this.getView().updateView(WFBILLENTRY, rowIndex);

    }


    /**
     * @Description: 赋值方式切换
     *               
     * @param rowIndex 切换赋值方式的行索引
     */
    private void valueMethodChange(int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("wffieldformuladesc", null, rowIndex);
        model.setValue("wffieldformula", null, rowIndex);
        model.setValue("wffieldformula_tag", null, rowIndex);
        model.setValue("wffieldname", null, rowIndex);
        model.setValue("wffieldkey", null, rowIndex);

    }

    /**
     * @Description: 设置是否可以获取焦点
     *               
     * @param rowIndex  行号
     */
    public void setEnableByValueMethod(int rowIndex) {
        IDataModel model = this.getModel();
        this.getView().setEnable(Boolean.FALSE, rowIndex, "wffieldformuladesc", "wffieldname");
        String valueMethod = (String) model.getValue("valuemethod", rowIndex);
        switch (valueMethod == null ? "" : valueMethod) {
            case "0":
                this.getView().setEnable(Boolean.TRUE, rowIndex, "wffieldname");
                break;
            case "1":
                this.getView().setEnable(Boolean.TRUE, rowIndex, "wffieldformuladesc");
                break;
            default:
                break;
        }
    }


    /**
     * @Description: 核销记录存储 属性变更时触发，修改核销任务设置对应核销任务设置
     *               
     */
    private void wfRecordChanged() {
        IDataModel model = this.getModel();
        DynamicObject wfRecord = (DynamicObject) model.getValue("targetobj");

        DynamicObjectCollection entryEntity = model.getEntryEntity(WFBILLENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject wfBill = (DynamicObject) model.getValue("wfbill", i);
            if (wfBill != null) {
                // 核销记录存储被清空时，清空核销任务设置
                List<Object> wfRecordMapping = wfRecord == null ? null
                        : WfTypeBusiness.getRecordConfIds(wfRecord.getPkValue(), wfBill.getPkValue());
                if (CollectionUtils.isNotEmpty(wfRecordMapping) && wfRecordMapping.size() == 1) {
                    model.setValue("wfconf", wfRecordMapping.get(0), i);
                } else {
                    model.setValue("wfconf", null, i);
                }
            }
        }
        this.getView().updateView(WFBILLENTRY);
    }

    /**
     * @Description: 核销单据类型更改单据
     *               
     * @param rowIndex 编辑的行数
     */
    private void wfBillTypeChanged(int rowIndex) {
        DynamicObject alias = (DynamicObject) this.getModel().getValue("wfbilltype", rowIndex);

        if (alias == null) {
            this.getModel().setValue("wfbill", null, rowIndex);
        } else {
            DynamicObject wfBill = alias.getDynamicObject("wfbill");
            this.getModel().setValue("wfbill", wfBill, rowIndex);
        }
    }

    /**
     * Replaces the row's mapping rows with exactly one fresh row whose "valuemethod" is "0", so it
     * starts in field-pick mode. The collection is edited directly rather than through setValue,
     * so no property-change events fire, and the grid is refreshed explicitly.
     */
    private void initSubEntryRow(int rowIndex) {
        IDataModel model = getModel();
        DynamicObject wfbillentry = model.getEntryRowEntity(WFBILLENTRY, rowIndex);
        DynamicObjectCollection wffieldsubentry = wfbillentry.getDynamicObjectCollection(WFFIELDSUBENTRY);
        wffieldsubentry.clear();
        DynamicObject newFieldSubEntry = wffieldsubentry.addNew();
        newFieldSubEntry.set("valuemethod", "0");
        this.getView().updateView(WFBILLENTRY);
    }
}
