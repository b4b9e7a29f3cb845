/*
 * Edits one drill-down link setting in a dialog opened by a parent form, and hands the result back
 * to that form as JSON. When the form is created it fills the form type, form name, value type and
 * value name from the parent's "drilldownlinksetting" custom parameter, or falls back to defaults.
 * loadShowFields then derives the two display aliases from entity metadata or from the parent's
 * fieldAliasMap. Clicking an alias field opens a bill list or a field selector, and closedCallBack
 * writes the chosen key back and refreshes the aliases. Saving returns the parent's index and the
 * serialized fields, then closes the dialog; closing with unsaved changes is held back by a
 * three-button confirm.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 下钻单据设置
 * 
 */
public class DrillDownlinkSettingFormPlugin extends AbstractFormPlugin  {
    public static final String SAVE = "save";//保存
    public static final String FORMTYPE_BILL = "1";//单据
    public static final String FORMTYPE_REPORT = "2";//报表
    public static final String FORMTYPE = "formtype";//单据、报表
    public static final String FORMNAME = "formname";//页面标识（单据编号）
    public static final String FORMALIAS = "formalias";//页面名称（单据名称）
    public static final String VALUETYPE = "valuetype";//值字段名称、值字段
    public static final String VALUENAME = "valuename";//取值范围
    public static final String VALUEALIAS = "valuealias";
    /**
     * These four keys are the only values sent to and from the parent; the alias fields are never
     * stored and are rebuilt from them by loadShowFields.
     */
    private static String[] FIELDS = {FORMTYPE, FORMNAME, VALUETYPE, VALUENAME};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadFields();
    }

    /**
     * 初始化界面数据
     */
    private void loadFields() {
        String drilldownlinksetting = this.getView().getFormShowParameter()
            .getCustomParam("drilldownlinksetting");  //取出父窗传过来的数据
        if (StringUtil.isBlank(drilldownlinksetting)) {
            setDefaultValue();
            return;
        }
        // The parsed JSON should map each stored key to a string; a key missing from it sets that
        // field to null.
        Map<String, String> dataMap =
            (Map<String, String>) SerializationUtils.fromJsonString(drilldownlinksetting, Map.class);
        if (EmptyCheckUtils.isNotEmpty(dataMap)) {
            for (String field : FIELDS) {
                this.getModel().setValue(field, dataMap.get(field));
            }
        }
        // The aliases are refreshed even when the map is empty, so they always match whatever the
        // loop left in the model.
        this.loadShowFields();
    }
    
    private void loadShowFields(){
        // 获取字段别名数据
        Map<String, String> fieldAliasMap = this.getView().getFormShowParameter().getCustomParam("fieldAliasMap"); 
        // Without a fieldAliasMap from the parent the alias fields are left untouched, even for
        // bill types whose alias comes from metadata.
        if(EmptyCheckUtils.isEmpty(fieldAliasMap)) {
            return;
        }
        // 页面标识
        String formType = (String) this.getModel().getValue(FORMTYPE);
        String formName = (String) this.getModel().getValue(FORMNAME);
        if (StringUtil.isNotBlank(formName)) {   // 单据标识
            if (FORMTYPE_BILL.equalsIgnoreCase(formType)) {
                // For a bill, the alias is the entity's localized display name; it falls back to
                // the raw form name when the metadata or its display name is missing.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formName);
                String localeValue = formName;
                if (dataEntityType != null && dataEntityType.getDisplayName() != null) {
                    localeValue = dataEntityType.getDisplayName().getLocaleValue();
                }
                this.getModel().setValue(FORMALIAS, localeValue);
            } else {  // 字段名称
                // For any other form type, including an unset one, the alias comes from the
                // parent's map, falling back to the key itself.
                this.getModel().setValue(FORMALIAS, fieldAliasMap.getOrDefault(formName, formName));
            }
        } else {
            this.getModel().setValue(FORMALIAS, null);
        }

        // 主键ID
        String valueName = (String) this.getModel().getValue(VALUENAME);
        if (StringUtil.isNotBlank(valueName)) {
            // Any case of "id" shows as "ID", so "Id" becomes "ID"; other keys are looked up in
            // the alias map, for example a key absent from the map is shown as is.
            String aliasName = "id".equalsIgnoreCase(valueName) ? "ID" : fieldAliasMap.getOrDefault(valueName, valueName);
            this.getModel().setValue(VALUEALIAS, aliasName);
        } else {
            this.getModel().setValue(VALUEALIAS, null);
        }
    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        // 获取父窗口传过来的数据
        String entitynumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
        // Only the form name and value name get defaults; the form type and value type keep
        // whatever the model already holds.
        this.getModel().setValue(FORMNAME, entitynumber);
        this.getModel().setValue(VALUENAME, "id");
        this.loadShowFields();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so newValue reflects the first row of a multi-row
        // change.
        Object newValue = changeData[0].getNewValue();
        // 单据、报表改变
        if (FORMTYPE.equalsIgnoreCase(key)) {
            // The page alias is cleared because a name picked under one form type does not belong
            // to the other selector.
            this.getModel().setValue(FORMALIAS, null);
        } else if (VALUETYPE.equalsIgnoreCase(key)) {  // 值字段名称、值字段改变
            this.getModel().setValue(VALUEALIAS, null);
        } else if (FORMALIAS.equalsIgnoreCase(key)) {  // 页面名称
            // Emptying the page alias also drops the stored form name. Any change to it clears the
            // value name, so the value field must be chosen again for the new page.
            if (StringUtil.isBlank((String) newValue)) {
                this.getModel().setValue(FORMNAME, null);
            }
            this.getModel().setValue(VALUENAME, null);
        } else if (VALUEALIAS.equalsIgnoreCase(key)) {  // 取值范围
            // A blank value alias means the value name has been removed too.
            if (StringUtil.isBlank((String) newValue)) {
                this.getModel().setValue(VALUENAME, null);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The alias fields act as pickers: click opens a selector instead of relying on typed
        // text.
        this.addClickListeners(new String[] {FORMALIAS, VALUEALIAS});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // 页面名称 - 单据类型，弹出列表信息
        if (FORMALIAS.equalsIgnoreCase(key)) {
            // 单据、报表
            String formType = (String) this.getModel().getValue(FORMTYPE);
            // Only the bill type opens the form metadata list; a report type or an unset type
            // opens the field selector.
            if (FORMTYPE_BILL.equalsIgnoreCase(formType)) {
                this.showBillSelectForm("formNameBillSelectCallBack");
            } else {
                this.showFieldSelectForm("formNameFieldSelectCallBack");
            }
        } else if (VALUEALIAS.equalsIgnoreCase(key)) { // 值字段名称
            this.showFieldSelectForm("valueNameFieldSelectCallBack");
        }
    }

    /**
     * 弹出单据选择页面
     * 
     */
    public void showBillSelectForm(String actionId) {
        // Lists form metadata in the F7 tree-list template. It is filtered to bill and base form
        // models, and invisible or undeployed forms are included.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false); // 通过listview获取单据名称
        listShowParameter.setCaption(ResManager.loadKDString("页面选择", "DrillDownlinkSettingFormPlugin_0", "taxc-tctb-formplugin", new Object[0])); // 页面选择
        listShowParameter.setFormId("bos_devp_formtreelistf7"); // F7列表模板
        listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
        listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
        // The actionId comes back in closedCallBack and decides which field the returned value
        // fills.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("modeltype", "in",
            Arrays.asList("BillFormModel", "BaseFormModel")));
        listShowParameter.getListFilterParameter().setQFilters(qFilters);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 弹出字段选择页面
     */
    public void showFieldSelectForm(String actionId) {
        // 获取父窗口传过来的数据
        String entitynumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
        // The selector receives the parent's entity number, and the sub-entity number only when
        // one was given; "fieldtype" is passed through as "pkdesc".
        String subentitynumber = this.getView().getFormShowParameter().getCustomParam("subentitynumber");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("fieldtype", "pkdesc");
        formShowParameter.setCustomParam("entitynumber", entitynumber);
        if (StringUtil.isNotBlank((subentitynumber))) {
            formShowParameter.setCustomParam("subentitynumber", subentitynumber);
        }
        // The same selector serves both the page name and the value name; only the actionId
        // differs.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setFormId("tctb_field_select"); // 自定义的弹出模板
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A null return, as when the dialog is closed without a choice, leaves the model
        // unchanged.
        if (event.getReturnData() != null) {
            String callBackID = event.getActionId();
            IDataModel model = this.getModel();
            // 值字段名称选择
            if ("valueNameFieldSelectCallBack".equalsIgnoreCase(callBackID)) {
                // 获取返回数据
                Map<String, Object> reObj = (Map<String, Object>) event.getReturnData();
                if (reObj != null) {
                    // The field selector returns a map whose "fieldvalue" is the chosen field key;
                    // loadShowFields then turns it into the displayed alias.
                    model.setValue(VALUENAME, reObj.get("fieldvalue"));
                    this.loadShowFields();
                }
            } else if (("formNameFieldSelectCallBack").equalsIgnoreCase(callBackID)) { // 页面名称选择（字段）
                // 获取返回数据
                Map<String, Object> reObj = (Map<String, Object>) event.getReturnData();
                if (reObj != null) {
                    model.setValue(FORMNAME, reObj.get("fieldvalue"));
                    this.loadShowFields();
                }
            } else if (("formNameBillSelectCallBack").equalsIgnoreCase(callBackID)) { // 页面名称选择（单据）
                // The bill list returns the selected rows, and only the first row's number is used
                // as the form name.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
                // 获取单据标识
                String itemNumber = selectedRows.get(0).getNumber();
                model.setValue(FORMNAME, itemNumber);
                this.loadShowFields();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The dialog reacts only to the "save" operation; the operation itself runs first, then
        // the data is handed to the parent.
        if (SAVE.equalsIgnoreCase(e.getOperateKey())) {
            this.save();
        }
    }

    /**
     * 保存操作
     */
    private void save() {
        // 获取自定义参数
        int index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        JSONObject result = new JSONObject();
        result.put("index", index);
        result.put("drilldownlinksetting", this.storeFields());
        this.getView().returnDataToParent(result); // 返回数据
        // The changed flag is cleared before close, so beforeClosed lets the dialog close without
        // asking again.
        this.getModel().setDataChanged(false);
        this.getView().close(); // 关闭单据界面
    }

    /**
     * 获取界面字段信息
     */
    private String storeFields() {
        // Unset fields are stored as null values rather than left out.
        Map<String, String> dataMap = new HashMap<>(10);
        for (String field : FIELDS) {
            dataMap.put(field, (String) this.getModel().getValue(field));
        }
        return SerializationUtils.toJsonString(dataMap);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean dataChanged = this.getModel().getDataChanged();
        // The close is cancelled while changes are pending; the real close then happens in
        // confirmCallBack, after the changed flag has been cleared.
        if (dataChanged) {
            this.showCloseConfirm();
            e.setCancel(true);
        }
    }

    /**
     * 添加返回提示
     */
    private void showCloseConfirm() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Cancel is labelled return to editing, No is save and exit, and Yes is exit without
        // saving; confirmCallBack depends on this mapping.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "TaxInfoHome_10", "taxc-tctb-formplugin", new Object[0])); // 返回编辑
        btnNameMaps.put(MessageBoxResult.No.getValue(),
                ResManager.loadKDString("保存退出", "TaxInfoHome_11", "taxc-tctb-formplugin", new Object[0])); // 保存退出
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "TaxInfoHome_12", "taxc-tctb-formplugin", new Object[0])); // 直接退出
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        String msg = ResManager.loadKDString(
            "检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些更改。", "TaxInfoHome_16",
            "taxc-tctb-formplugin", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("close".equals(e.getCallBackId())) {
            // Yes discards the changes and No saves through save(); Cancel falls through, so the
            // dialog stays open.
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getModel().setDataChanged(false);
                this.getView().close(); // 关闭单据界面
            } else if (e.getResult() == MessageBoxResult.No) {
                this.save();
            } 
        } 
    }
}
