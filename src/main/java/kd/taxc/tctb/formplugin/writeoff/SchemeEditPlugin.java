/*
 * Backs the edit form of a write-off scheme. The pickers for bill sequence and match rule are
 * limited to what the chosen write-off category allows, and the rule field is locked when
 * unconditional matching is on. A sort-entry row's field name and number are filled from a column
 * tree dialog. Switching category compares the bill numbers of the two categories. If they differ,
 * the old key goes into the page cache and a confirm dialog either clears the dependent data or
 * puts the old category back. Edits cascade: a new row sequence blanks that row's field name and
 * number, and a new field name blanks the number.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.helper.PageShowHelper;
import kd.taxc.common.strategy.IColsSelectStrategy;
import kd.taxc.common.strategy.SimpleStrategy;
import kd.taxc.common.util.ColsTreeUtil;

public class SchemeEditPlugin extends AbstractFormPlugin implements RowClickEventListener, IBillPlugin,
        BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both keys get click listeners, but click acts only on fieldname.
        this.addClickListeners("sortbilltype", "fieldname");
        EntryGrid wfEntryGrid = this.getControl("msmod_smsort");
        wfEntryGrid.addRowClickListener(this);
        BasedataEdit writeofftype = this.getControl("writeofftype");// 核销类别
        writeofftype.addBeforeF7SelectListener(this);
        BasedataEdit matchrule = this.getControl("matchrule");// 核销规则
        matchrule.addBeforeF7SelectListener(this);
        BasedataEdit sortbilltype = this.getControl("sortbilltype");// 单据序列
        sortbilltype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Both branches need a write-off category first; without one, the picker is cancelled and
        // a tip is shown.
        if ("sortbilltype".equals(proName)) {// 获取序列
            DynamicObject writeofftype = (DynamicObject) model.getValue("writeofftype");
            if (writeofftype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核销类别。", "SchemeEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                // 只展示核销类别中包括的单据序列
                DynamicObjectCollection wfbillentry = writeofftype.getDynamicObjectCollection("wfbillentry");
                // Collects the bill type id of every entry in the category, so the filter below
                // lets the list show only enabled bill types that the category contains.
                List<Object> ids = wfbillentry.stream().map((m) -> m.get("wfbilltype.id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", ids);
                qFilter.and("enable", "=", "1");
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        } else if ("matchrule".equals(proName)) {// 核销规则
            // 规则过滤：类型
            DynamicObject writeofftype = (DynamicObject) model.getValue("writeofftype");
            if (writeofftype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核销类别。", "SchemeEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                Object id = writeofftype.get("id");
                QFilter qFilter = new QFilter("writeofftype", "=", id);
                qFilter.and("enable", "=", "1");
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Matched case-insensitively, while closedCallBack matches the same key case-sensitively
        // as the action id.
        if ("fieldname".equalsIgnoreCase(key)) {
            openWfFieldName(key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        if ("fieldname".equals(e.getActionId())) {// 字段名称
            // Uses the entry's current row when the dialog closes, so the value lands on whichever
            // row is focused at that moment.
            int fieldSubEntryIndex = model.getEntryCurrentRowIndex("msmod_smsort");// 字段名称所在行索引
            JSONArray fieldSubEntryData = ColsTreeUtil.parseReturnData(e);
            // An empty or null result, as when nothing was picked, leaves the row unchanged; if
            // several items come back, only the first is used.
            if (fieldSubEntryData != null && !fieldSubEntryData.isEmpty()) {// 返回了数据
                // Wrapped in beginInit/endInit so the fieldname write is not handled as a user
                // change; otherwise the fieldname branch of propertyChanged would blank the
                // fieldno written next.
                model.beginInit();
                JSONObject info = fieldSubEntryData.getJSONObject(0);
                model.setValue("fieldname", info.getString("text"), fieldSubEntryIndex);
                model.setValue("fieldno", info.getString("id"), fieldSubEntryIndex);
                model.endInit();
                this.getView().updateView("msmod_smsort");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 同步页面无条件匹配状态
        Object value = getModel().getValue("nomatchcondition");
        unconditionMatchChanged(value);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the set is handled; its row index targets the entry row for the
        // per-row fields.
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        Object newValue = changeSet.getNewValue();
        int rowIndex = changeSet.getRowIndex();
        if ("sortbilltype".equals(proName)) {
            // A new bill sequence makes the row's chosen field meaningless, so both its name and
            // its number are cleared.
            this.getModel().setValue("fieldname", null, rowIndex);
            this.getModel().setValue("fieldno", null, rowIndex);
        } else if ("writeofftype".equals(proName)) {
            writeoffTypeChanged(oldValue, newValue);
        } else if ("fieldname".equals(proName)) {
            this.getModel().setValue("fieldno", null, rowIndex);
        } else if ("nomatchcondition".equals(proName)) {
            // 控制核销规则是否可编辑、是否必录
            unconditionMatchChanged(newValue);
        }
    }

    /**
     * 无条件匹配变化
     */
    private void unconditionMatchChanged(Object newValue) {
        // When true, the rule is cleared and disabled and stops being required; when false, it is
        // enabled and becomes required.
        Boolean value = (Boolean) newValue;
        if (value) {
            this.getModel().setValue("matchrule", null);
            this.getView().setEnable(Boolean.FALSE, "matchrule");
        } else {
            this.getView().setEnable(Boolean.TRUE, "matchrule");
        }
        FieldEdit control = this.getControl("matchrule");
        control.setMustInput(!value);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxClosedEvent) {
        super.confirmCallBack(msgBoxClosedEvent);
        String callBackId = msgBoxClosedEvent.getCallBackId();
        MessageBoxResult result = msgBoxClosedEvent.getResult();
        if ("MatchRuleConst_writeofftypeconfirmCB".equals(callBackId)) { // 核销类别
            confirmWriteoffTypeCB(result);
        }
    }

    /**
     * 核销类别确认弹窗
     */
    private void confirmWriteoffTypeCB(MessageBoxResult result) {
        // Only Yes accepts the switch and clears description, rule and all sort entries; any other
        // result restores the previous category.
        if (result.equals(MessageBoxResult.Yes)) {
            this.getModel().setValue("description", null);
            this.getModel().setValue("matchrule", null);
            this.getView().updateView("description");
            this.getView().updateView("matchrule");
            this.getModel().deleteEntryData("msmod_smsort");
        } else {
            // Reads the old category key that writeoffTypeChanged stored under the callback id
            // before opening the dialog.
            String oldValue = this.getPageCache().get("MatchRuleConst_writeofftypeconfirmCB");
            updateWfType(oldValue);
        }
    }

    /**
     * 恢复原核销类别
     */
    public void updateWfType(String oldValue) {
        // Setting the value inside beginInit/endInit keeps the restore from being handled as a new
        // change, which would run writeoffTypeChanged and prompt again.
        this.getModel().beginInit();
        this.getModel().setValue("writeofftype", oldValue);// 核销类别
        this.getView().updateView("writeofftype");
        this.getModel().endInit();
    }

    /**
     * 核销类别改变
     */
    public void writeoffTypeChanged(Object oldValue, Object newValue) {
        // Picking a category for the first time (old value null) never prompts. Clearing it (new
        // value null) always prompts, because no comparison is made.
        if (oldValue == null) {
            return;
        }
        if (newValue != null) {
            // 判断是否配置相同单据序列
            boolean wfBillIsSame = judgeWfBillIsSame((DynamicObject) oldValue, (DynamicObject) newValue);
            if (wfBillIsSame) {
                return;
            }
        }
        // The old primary key is stored as a string so a cancel can set it back through
        // updateWfType.
        Long pkValue = (Long) ((DynamicObject) oldValue).getPkValue();
        IPageCache pagecache = this.getPageCache();
        pagecache.put("MatchRuleConst_writeofftypeconfirmCB", String.valueOf(pkValue));
        // 单据序列不同时，提示切换将清除分录信息
        String confirmMessage = ResManager.loadKDString("核销类别切换将清除页面已维护分录的所有信息，确认是否继续操作？", "SchemeEditPlugin_1", "taxc-tctb-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("MatchRuleConst_writeofftypeconfirmCB", this);
        this.getView().showConfirm(confirmMessage, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks, null, "");
    }

    /**
     * 判断是否配置相同单据序列
     */
    public static boolean judgeWfBillIsSame(DynamicObject oldValue, DynamicObject newValue) {
        // Compares the category bill numbers by size, then by intersection, so order is ignored.
        // Example: old [A,B] and new [B,A] both have size 2, retainAll keeps [B,A], and 2 equals
        // 2, so the result is true. Duplicates are not counted: old [A,B] and new [A,A] also give
        // true, while old [A,A] and new [A,B] keep only [A], so 1 against 2 gives false.
        List<String> newWfBills = getWfTypeBillList(newValue);
        List<String> oldWfBills = getWfTypeBillList(oldValue);
        if (newWfBills.size() == oldWfBills.size()) {
            // 取交集
            newWfBills.retainAll(oldWfBills);
            return newWfBills.size() == oldWfBills.size();
        }
        return false;
    }

    /**
     * 获取核销类别中所有单据序列
     */
    private static List<String> getWfTypeBillList(DynamicObject wfType) {
        List<String> wfBills = new ArrayList<>(16);
        DynamicObjectCollection wfBillEntry = wfType.getDynamicObjectCollection("wfbillentry");
        for (DynamicObject entry : wfBillEntry) {
            DynamicObject wfBillType = entry.getDynamicObject("wfbilltype");
            // An entry without a bill type adds null. In the retainAll comparison, a null is kept
            // only if the other list also has a null.
            String wfbill = wfBillType == null ? null : wfBillType.getString("number");
            wfBills.add(wfbill);
        }
        return wfBills;
    }

    /**
     * 打开字段选择
     */
    private void openWfFieldName(String key) {
        // Reads the sequence on the entry's current row. If that row has no sequence yet, no
        // dialog opens.
        int entryCurrRow = this.getModel().getEntryCurrentRowIndex("msmod_smsort");
        DynamicObject wfBill = (DynamicObject) this.getModel().getValue("sortbilltype", entryCurrRow);
        if (wfBill != null) {
            showField(key, wfBill);
        }
    }

    /**
     * 字段名称
     */
    public void showField(String key, DynamicObject wfBill) {
        // The caption names the bill taken from the row's sequence; the tree is then loaded by
        // that bill's number.
        String caption = String.format(ResManager.loadKDString("选择“%s”字段", "SchemeEditPlugin_2", "taxc-tctb-formplugin", new Object[0]), wfBill.getString("wfbill.name"));
        IColsSelectStrategy strategy = new SimpleStrategy();
        // The close callback carries the clicked key as its action id, which closedCallBack
        // matches to write the chosen field back.
        PageShowHelper.showColsTreePage(this.getView(), wfBill.getString("wfbill.number"), strategy,
                new CloseCallBack(this, key), caption);
    }
}
