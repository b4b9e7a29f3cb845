/*
 * Backs a dialog for editing the tax entries of one parent row. afterCreateNewData copies the
 * parent's taxtype, enable flag and yhsentity rows into the dialog entry, gives each copied row a
 * fresh tempid, and caches its original values in the page cache. propertyChanged records, per
 * tempid, which fields differ from those originals. beforeDeleteRow and beforeDoOperation use that
 * record to ask for confirmation, and confirmCallBack either resumes or reverts. A successful
 * submit runs closeWindowValidate, which checks every row against required fields, business rules
 * and the tax-table records, writes the rows back to the parent, flags the parent's taxtypechange
 * cache and closes the dialog.
 */
package kd.taxc.tctb.formplugin.org;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxcMainYhsBusiness;
import kd.taxc.tctb.formplugin.util.TaxCategoryCommonUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Registered as the F7 listener for the taxrate and zszm pickers, so beforeF7Select is called
 * before either selection list opens.
 */
public class TaxCategoryYhsDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Period codes compared case-insensitively against the row's period when the declare type is
     * aqsb.
     */
    private static final String SEASON = "season";
    private static final String HALFYEAR = "halfyear";
    private static final String YEAR = "year";
    /**
     * Recorded field names that validateIsShowConfirm compares by string value; any other recorded
     * field name is handled as a date field through effectivedate and expirydate.
     */
    private static final String[] NOT_TIME_FIELDS = new String[]{"taxrate", "zszm", "declaretype", "period", "isverify", "hdrate"};
    /**
     * Callback ids passed to showConfirmTips; confirmCallBack branches on them to tell the edit
     * prompt from the delete prompt.
     */
    private static final String SHOWCONFIRM_EDIT = "showConfirm_edit";
    private static final String SHOWCONFIRM_DEL = "showConfirm_del";
    /**
     * Page-cache flags set when the user confirms. While set, beforeDeleteRow or beforeDoOperation
     * lets the operation through without asking again.
     */
    private static final String DEL_YES = "yesDel";
    private static final String EDIT_YES = "yesEdit";
    /**
     * Hooks both F7 fields and the close button of the notice panel; the handlers are click and
     * beforeF7Select below.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxrate = this.getControl("taxrate");
        taxrate.addBeforeF7SelectListener(this);
        BasedataEdit zszm = this.getControl("zszm");
        zszm.addBeforeF7SelectListener(this);
        // 增加附加说明关闭按钮事件监听
        this.addClickListeners("tipclose");


    }

    /**
     * Hides the tipflex panel when its tipclose button is pressed. It is a view-only change and
     * nothing is stored.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("tipclose".equalsIgnoreCase(key)) {
            this.getView().setVisible(false, "tipflex");
        }
    }

    /**
     * Routes by the picked property name, so only taxrate and zszm get extra filters and any other
     * F7 opens unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("taxrate".equals(key)) {
            setF7TaxrateFilter(evt);
        }else if("zszm".equals(key)) {
            setF7ZszmFilter(evt);
        }
    }

    /**
     * Preselects the current value, limits the list to leaf items, and after a fixed cut-over date
     * also limits it to the tax-table record in force today.
     */
    private void setF7TaxrateFilter(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject originalValue = (DynamicObject) evt.getOriginalValue();
        if (originalValue != null) {
            formShowParameter.setSelectedRow(originalValue.get("id"));
        }
        formShowParameter.setCaption(ResManager.loadKDString("应税品目", "TaxCategoryYhsDialogPlugin_0", "taxc-tctb-formplugin"));
        //生效的品目才可选择
        Date now = new Date();
        // Before this cut-over date no taxrange filter is applied and every leaf item can be
        // picked.
        Date date = DateUtils.stringToDate("2022-08-01");
        if (now.compareTo(date) >= 0) {
            // A record is in force when it has started and either has no end date or ends today or
            // later. queryOne yields a single record even if several match.
            QFilter q1 = new QFilter("startdate", "<=", now);
            QFilter q2 = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", now));
            DynamicObject object = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[]{q1, q2});
            if (object != null) {
                // The filter list is wrapped in a mutable ArrayList because the isleaf filters are
                // added to the same lists afterwards; a singleton list would reject the add.
                List<QFilter> treeFilters = new ArrayList<>(Collections.singletonList(new QFilter("taxrange", "=", object.get("id"))));
                TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setQFilters(treeFilters);
                treeFilterParameter.setQFilters(treeFilters);
            }
        }
        // Runs on both date branches, so only leaf items can be chosen in both the tree and the
        // list.
        formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
    }

    /**
     * Reads the focused entry row. If it has no taxrate, it shows a tip and cancels the picker.
     * Otherwise it offers only sub-items whose parent number equals the row's taxrate number.
     */
    private void setF7ZszmFilter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        DynamicObject currentRowDyn = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        Long taxrateId = currentRowDyn.getLong("taxrate.id");
        // A taxrate id of zero is treated the same as an empty value.
        if (taxrateId == null || taxrateId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择征收品目。", "TaxCategoryYhsDialogPlugin_17", "taxc-tctb-formplugin"));
            evt.setCancel(true);
        } else {
            String taxrateNumber = currentRowDyn.getDynamicObject("taxrate").getString("number");
            //征收子目根据征收品目过滤
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("征收子目", "TaxCategoryYhsDialogPlugin_18", "taxc-tctb-formplugin"));
            List<QFilter> treeFilters = Collections.singletonList(new QFilter("parent.number", "=", taxrateNumber));
            TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setQFilters(treeFilters);
            treeFilterParameter.setQFilters(treeFilters);
        }
    }


    /**
     * 编辑页面  修改征收子目的录入方式
     */
    private void enableSettingZszm(){
        // Enabling is only adjusted while the page is being edited or created; in other states the
        // grid is left as it is.
        OperationStatus pageStatus = this.getView().getFormShowParameter().getStatus();
        if (!(OperationStatus.EDIT == pageStatus || OperationStatus.ADDNEW == pageStatus)) {
            return;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        FieldEdit zszmEdit = null;
        // Looks up the zszm editor among the entry grid's field editors. Without one there is
        // nothing to enable or disable.
        for (FieldEdit item : entryGrid.getFieldEdits()) {
            String key = item.getKey();
            if ("zszm".equals(key)) {
                zszmEdit = item;
                break;
            }
        }
        if (zszmEdit == null) {
            return;
        }
        // Per-row enable state is decided by TaxcMainYhsBusiness.isZszmDisableEdit on the taxrate
        // number. Rows without a taxrate keep their current state.
        for(int i = 0; i < entryGrid.getEntryData().getDataEntitys().length; i++) {
            DynamicObject dyn = entryGrid.getEntryData().getDataEntitys()[i];
            DynamicObject taxrate = dyn.getDynamicObject("taxrate");
            if(taxrate != null){
                String number = taxrate.getString("number");
                if(TaxcMainYhsBusiness.isZszmDisableEdit(number)){
                    zszmEdit.setEnable("", false, i);
                }else{
                    zszmEdit.setEnable("", true, i);
                }
            }
        }

    }


    /**
     * Fills the dialog from the parent row given by the index custom parameter, then sets zszm
     * editability for the copied rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String isForbidden = this.getView().getFormShowParameter().getCustomParam("isForbidden");
        // The isForbidden custom parameter hides four toolbar items of the dialog.
        if ("true".equals(isForbidden)) {
            this.getView().setVisible(Boolean.FALSE, "advconbaritemap2", "advconbaritemap3", "advconbaritemap", "advconbaritemap1");
        }
        //2022-12-31起不显示附加说明
        Date now = new Date();
        // From this cut-over date onward the notice panel starts hidden.
        Date date = DateUtils.stringToDate("2022-12-31");
        if (now.compareTo(date) >= 0) {
            this.getView().setVisible(Boolean.FALSE, "tipflex");
        }
        Integer index = this.getView().getFormShowParameter().getCustomParam("index");
        if (index != null) {
            IDataModel parentModel = this.getView().getParentView().getModel();
            this.getModel().setValue("taxtype", parentModel.getValue("taxtype", index));
            this.getModel().setValue("enablegroup", parentModel.getValue("enable", index));
            // Copies every parent yhsentity row. Each index returned by batchCreateNewEntryRow is
            // also used to read the parent row with the same index, so this relies on the dialog
            // entry starting empty.
            DynamicObjectCollection entryEntity = parentModel.getEntryEntity("yhsentity");
            if (entryEntity.size() > 0) {
                Map<String, Object> dataCache=new HashMap<>(16);
                Map<String,String> dataCacheName=new HashMap<>(16);
                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());
                for (int row : rows) {
                    // The fresh tempid is the key that ties a dialog row to its cached original.
                    // It keys the edit record in propertyChanged, the delete check, and the
                    // restore in confirmCallBack.
                    String tempId = String.valueOf(DBUtils.getLongId(null));
                    this.getModel().setValue("tempid", tempId, row);
                    this.getModel().setValue("taxrate", entryEntity.get(row).get("taxrate"), row);
                    this.getModel().setValue("zszm", entryEntity.get(row).get("zszm"), row);
                    this.getModel().setValue("declaretype", entryEntity.get(row).get("declaretype"), row);
                    this.getModel().setValue("period", entryEntity.get(row).get("period"), row);
                    this.getModel().setValue("effectivedate", entryEntity.get(row).get("effectivedate"), row);
                    this.getModel().setValue("expirydate", entryEntity.get(row).get("expirydate"), row);
                    this.getModel().setValue("isverify", entryEntity.get(row).get("isverify"), row);
                    this.getModel().setValue("hdrate", entryEntity.get(row).get("hdrate"), row);
                    dataCache.put(tempId,entryEntity.get(row));
                    dataCacheName.put(tempId,entryEntity.get(row).getString("taxrate.name"));

                }
                // Originals are stored as JSON under the page id plus old, and taxrate names under
                // the page id plus oldTaxrate. They are later parsed back with fastjson to compare
                // and restore values.
                this.getView().getPageCache().put(this.getView().getPageId() + "old", SerializationUtils.toJsonString(dataCache));
                this.getView().getPageCache().put(this.getView().getPageId() + "oldTaxrate", SerializationUtils.toJsonString(dataCacheName));
            }
            Object obj = parentModel.getValue("orgid");
            if (obj != null) {
                Long orgId = ((DynamicObject) obj).getLong("id");
                // The parent's org id is kept in the page cache as a string under orgid.
                this.getView().getPageCache().put("orgid", String.valueOf(orgId));
            }
        }

        enableSettingZszm();
    }

    /**
     * 删除前
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // For rows that came from the parent, that is rows with a tempid, the delete is cancelled
        // and a confirmation listing their row indexes is shown. Rows added in the dialog delete
        // immediately.
        int[] selectRowIndexs=e.getRowIndexs();
        // yesDel is set by confirmCallBack just before it repeats the delete, so the second pass
        // through this method skips the prompt.
        if(StringUtil.isBlank(this.getPageCache().get("yesDel"))){
            List<String> prepareRows = new ArrayList<>();
            for (int selectRowIndex : selectRowIndexs) {
                DynamicObject[] selectRow = this.getModel().getEntryEntity("entryentity", selectRowIndex,
                    selectRowIndex + 1);
                String tempId = selectRow[0].getString("tempid");
                if (!StringUtils.isBlank(tempId)) {
                    prepareRows.add(String.valueOf(selectRowIndex));
                }
            }
            if (!prepareRows.isEmpty()) {
                this.showConfirmTips(SHOWCONFIRM_DEL, String.join(",", prepareRows), "");
                e.setCancel(true);
            }
        }
    }

    /**
     * Clearing the flag after each delete makes the next delete of copied rows ask again.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // 将标记点击 确定 的标识移除
        this.getPageCache().put(DEL_YES, null);
    }





        /**
         * Only the Donothing operation with key submit is checked. If any copied row has recorded
         * edits that validateIsShowConfirm flags, the submit is cancelled and the edit
         * confirmation is shown instead.
         */
        @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(!(args.getSource() instanceof Donothing) || !StringUtil.equalsIgnoreCase( ((Donothing) args.getSource()).getOperateKey(),"submit")){
            return;
        }
            // Once EDIT_YES has been put by confirmCallBack, later submits skip this check.
            if(StringUtil.isBlank(this.getPageCache().get(EDIT_YES)) ){
                Integer index = this.getView().getFormShowParameter().getCustomParam("index");
                if (index != null) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    if (entryEntity.size() > 0) {
                        String editCache = this.getPageCache().get(this.getView().getPageId() + "edit");
                        Map<String, List<String>> editDataCache = null;
                        if (StringUtils.isNotBlank(editCache)) {
                            editDataCache = (Map<String, List<String>>) SerializationUtils.fromJsonString(editCache, Map.class);
                        }
                        Set<String> rowInfo = new HashSet<>(16);
                        Set<String> reductionRow=new HashSet<>(16);
                        Map<String, String> cacheData=this.getPageCache().getAll() ;
                        for (int row = 0; row < entryEntity.size(); row++) {
                            DynamicObject dynamicObject = entryEntity.get(row);
                            String tempId = dynamicObject.getString("tempid");
                            // Rows without a tempid, or with no recorded edits, need no
                            // confirmation.
                            if (tempId == null || editDataCache == null ||!editDataCache.containsKey(tempId)) {
                                continue;
                            }
                            validateIsShowConfirm(tempId, rowInfo, dynamicObject, row, editDataCache,reductionRow,cacheData);
                        }
                        if(!rowInfo.isEmpty()){
                            // reductionRow holds row indexes joined by commas; confirmCallBack
                            // splits it to know which rows to restore on Cancel. rowInfo lines are
                            // joined by newlines as the dialog detail text.
                            this.showConfirmTips(SHOWCONFIRM_EDIT, String.join(",", reductionRow), String.join("\n", rowInfo));
                            args.setCancel(true);
                        }
                    }
                }
            }
    }

    /**
     * Validation and write-back only happen after a successful submit. When beforeDoOperation
     * cancelled the submit, confirmCallBack calls closeWindowValidate directly instead.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperateKey().equals("submit") && args.getOperationResult().isSuccess()) {
            closeWindowValidate();
        }
    }

    /**
     * Validates the dialog rows in order and returns at the first failure after showing a
     * notification, which leaves the dialog open. If all rows pass, it replaces the parent's
     * yhsentity rows with the dialog rows, propagates the change marker and closes the view.
     */
    private void closeWindowValidate() {
        IDataModel parentModel = this.getView().getParentView().getModel();
        Integer index = this.getView().getFormShowParameter().getCustomParam("index");
        if (index != null) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity.size() > 0) {
                StringBuilder errorMessage = new StringBuilder();
                String editCache = this.getPageCache().get(this.getView().getPageId() + "edit");
                Map<String, List<String>> editDataCache = null;
                if (StringUtils.isNotBlank(editCache)) {
                    editDataCache = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + "edit"), Map.class);
                }
                StringBuilder errors = new StringBuilder();
                DynamicObject[] tcsdTaxrateds = this.getTcsdTaxrateds();
                for (int row = 0; row < entryEntity.size(); row++) {
                    DynamicObject dynamicObject = entryEntity.get(row);
                    // errors is shared across rows but checked after each row, so only the first
                    // row with empty required fields is reported.
                    validateEntryData(dynamicObject, row, errors);
                    if (StringUtil.isNotBlank(errors.toString())) {
                        this.getView().showErrorNotification(errors.toString());
                        return;
                    }
                    // validateEntry checks the whole data entity, not just this row, through
                    // TaxcMainYhsBusiness. It runs once per row iteration.
                    if(!validateEntry()){
                        return;
                    }
                    Date effectiveDate = dynamicObject.getDate("effectivedate");
                    Date expiryDate = dynamicObject.getDate("expirydate");
                    // Start after end is rejected before the period check, which receives the raw
                    // dates and the 1-based row number.
                    if (effectiveDate.compareTo(expiryDate) > 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行：有效期起的时间不能大于有效期止的时间。", "TaxCategoryYhsDialogPlugin_1", "taxc-tctb-formplugin"), row+1));
                        return;
                    }
                    if(!TaxCategoryCommonUtil.checkIsDataRangeMatchPeriod(this.getView(),effectiveDate,expiryDate, dynamicObject.getString("period"), row+1)){
                        return;
                    }
                    // 起始时间进行变更
                    dynamicObject.set("effectivedate",DateUtils.getFirstDateOfMonth(effectiveDate));
                    dynamicObject.set("expirydate",DateUtils.getLastDateOfMonth(expiryDate));

                    Boolean isVerify = dynamicObject.getBoolean("isverify");
                    // A row marked as verified needs a non-zero hdrate.
                    if (isVerify) {
                        BigDecimal hdrate = dynamicObject.getBigDecimal("hdrate");
                        if (BigDecimal.ZERO.compareTo(hdrate) == 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行：请录入税收品目%2$s的核定比例。", "TaxCategoryYhsDialogPlugin_2", "taxc-tctb-formplugin"), row + 1, dynamicObject.getDynamicObject("taxrate").getString("name")));
                            return;
                        }
                    }
                    String tempId = dynamicObject.getString("tempid");
                    // isLatestYhs is true when the row's taxrate belongs to the open-ended
                    // tax-table record, or to the one with the latest end date. Only then must
                    // aqsb rows use a season or year period.
                    boolean latestYhs = isLatestYhs(dynamicObject.getDynamicObject("taxrate").getLong("id"),tcsdTaxrateds);
                    if(latestYhs){
                        String declaretype = dynamicObject.getString("declaretype");
                        String period = dynamicObject.getString("period");
                        //按期申报征收品目的缴纳期限应为季或为年。
                        if ("aqsb".equals(declaretype) && !SEASON.equalsIgnoreCase(period) && !YEAR.equalsIgnoreCase(period)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行征收品目“%2$s”的缴纳期限应为季或为年。", "TaxCategoryYhsDialogPlugin_3", "taxc-tctb-formplugin"), row + 1, dynamicObject.getDynamicObject("taxrate").getString("name")));
                            return;
                        }
                    }

                    // The row's expiry day must not be later than the end date of the tax-table
                    // record that holds its taxrate; a record with no end date always passes. For
                    // example, if the table ends on the 30th of a month and the row expires on the
                    // 31st of the next month, the row is rejected.
                    ImmutablePair<Date, Date> datePeriod = getDatePeriod(dynamicObject.getDynamicObject("taxrate").getLong("id"), tcsdTaxrateds);
                    Date enddate = datePeriod.right==null?null:DateUtils.getDayFirst(datePeriod.right);
                    boolean betweenOfTime = enddate==null || enddate.compareTo(DateUtils.getDayFirst(expiryDate)) >= 0;
                    if (!betweenOfTime) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行征收品目%2$s有效期范围不在税目表生效范围内，请重新选择或修改有效起止时间。", "TaxCategoryYhsDialogPlugin_4", "taxc-tctb-formplugin"), row + 1, dynamicObject.getDynamicObject("taxrate").getString("name")));
                        return;
                    }

                }
                // errorMessage is never appended to in this method, so this block does not return.
                if (StringUtils.isNotBlank(errorMessage.toString())) {
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(errorMessage.toString());
                    this.getView().showOperationResult(operationResult);
                    return;
                }
            }
            // Write-back replaces all parent yhsentity rows with fresh ones. tempid is not copied,
            // and zszm, dates and the other values are taken from the normalised dialog rows.
            parentModel.setValue("taxtype", this.getModel().getValue("taxtype"), index);
            parentModel.setValue("enable", this.getModel().getValue("enablegroup"), index);
            parentModel.deleteEntryData("yhsentity");
            if (entryEntity.size() > 0) {
                int[] rows = parentModel.batchCreateNewEntryRow("yhsentity", entryEntity.size());
                for (int row : rows) {
                    parentModel.setValue("taxrate", entryEntity.get(row).get("taxrate"), row);
                    parentModel.setValue("zszm", entryEntity.get(row).get("zszm"), row);
                    parentModel.setValue("declaretype", entryEntity.get(row).get("declaretype"), row);
                    parentModel.setValue("period", entryEntity.get(row).get("period"), row);
                    parentModel.setValue("effectivedate", entryEntity.get(row).get("effectivedate"), row);
                    parentModel.setValue("expirydate", entryEntity.get(row).get("expirydate"), row);
                    parentModel.setValue("isverify", entryEntity.get(row).get("isverify"), row);
                    parentModel.setValue("hdrate", entryEntity.get(row).get("hdrate"), row);

                }
            }
        }
        // 若缓存的值不为空, 往父页面传递值
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get("taxtypechange"))) {
            IPageCache parentPageCahce = this.getView().getParentView().getPageCache();
            String taxtypechange = parentPageCahce.get("taxtypechange");
            if (EmptyCheckUtils.isEmpty(taxtypechange)) {
                taxtypechange = "yhs";
            }else {
                if(taxtypechange.indexOf("yhs")<0) {
                    taxtypechange += ',' + "yhs";
                }
            }
            parentPageCahce.put("taxtypechange",taxtypechange);
        }

        this.getView().close();
    }


    /**
     * Appends one message for each empty required field of the row and returns the same builder so
     * the caller can test it. A row with several empty fields gets several messages.
     */
    private StringBuilder validateEntryData(DynamicObject dynamicObject, int row, StringBuilder errors) {
        if (Objects.isNull(dynamicObject.get("taxrate"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行征收品目不能为空。", "TaxCategoryYhsDialogPlugin_5", "taxc-tctb-formplugin"), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("declaretype"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行申报期限类型不能为空。", "TaxCategoryYhsDialogPlugin_6", "taxc-tctb-formplugin"), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("period"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行缴纳期限不能为空。", "TaxCategoryYhsDialogPlugin_7", "taxc-tctb-formplugin"), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("isverify"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行“是否核定征收”不能为空。", "TaxCategoryYhsDialogPlugin_8", "taxc-tctb-formplugin"), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("effectivedate"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行有效期起不能为空。", "TaxCategoryYhsDialogPlugin_9", "taxc-tctb-formplugin"), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("expirydate"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行有效期止不能为空。", "TaxCategoryYhsDialogPlugin_10", "taxc-tctb-formplugin"), row + 1));
        }
        return errors;
    }

    /**
     * Finds the tax-table record whose entry rows contain the given id and returns its start and
     * end dates. When no record matches, both sides are null, which callers treat as an open end.
     */
    private ImmutablePair<Date, Date> getDatePeriod(Long id, DynamicObject[] tcsdTaxrates) {
        for (DynamicObject tcsdTaxrate : tcsdTaxrates) {
            DynamicObjectCollection entryentity = tcsdTaxrate.getDynamicObjectCollection("entryentity");
            List<Long> ids = entryentity.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            if (ids.contains(id)) {
                Date startdate = tcsdTaxrate.getDate("startdate");
                Date enddate = tcsdTaxrate.getDate("enddate");
                return ImmutablePair.of(startdate, enddate);
            }
        }
        return ImmutablePair.of(null, null);
    }

    /**
     * Returns true when the row's table has no end date. Otherwise it scans all tables for the
     * latest end date, and any table without an end date makes the result false. The result is
     * true only if the row's table ends exactly on the latest end date.
     */
    private Boolean isLatestYhs(Long id, DynamicObject[] taxRates) {
        Date endDate = getDatePeriod(id, taxRates).right;
        if (endDate == null) {
            return true;
        }
        Date latestEndDate = null;
        for (DynamicObject taxRate : taxRates) {
            if (taxRate.getDate("enddate") == null) {
                latestEndDate = null;
                break;
            }
            if (null == latestEndDate || taxRate.getDate("enddate").compareTo(latestEndDate) > 0) {
                latestEndDate = taxRate.getDate("enddate");
            }
        }
        return latestEndDate != null && endDate.compareTo(latestEndDate) == 0;
    }


    private void validateIsConflict(DynamicObjectCollection entryEntity, StringBuilder errorMessage) {

        for (int row = 0; row < entryEntity.size(); row++) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Date effectiveDate = dynamicObject.getDate("effectivedate");
            Date expiryDate = dynamicObject.getDate("expirydate");
            for (int i = row + 1; i < entryEntity.size(); i++) {
                DynamicObject targetObject = entryEntity.get(i);
                Date targetEffectiveDate = targetObject.getDate("effectivedate");
                Date targetExpiryDate = targetObject.getDate("expirydate");
                if (!effectiveDate.after(targetExpiryDate) && !expiryDate.before(targetEffectiveDate) && dynamicObject.getDynamicObject("taxrate").getLong("id") == targetObject.getDynamicObject("taxrate").getLong("id")) {
                    errorMessage.append(String.format(ResManager.loadKDString("第%1$s行%2$s在%3$s至%4$s内同时存在，请修改", "TaxCategoryYhsDialogPlugin_11", "taxc-tctb-formplugin"), i + 1, dynamicObject.getDynamicObject("taxrate").getString("name"), DateUtils.format(effectiveDate, "yyyy-MM-dd"), DateUtils.format(expiryDate, "yyyy-MM-dd"))).append(System.getProperty("line.separator"));
                }
            }
        }
    }

    /**
     * Besides adjusting dates and zszm, every change is recorded as a per-tempid list of changed
     * field names in the page cache under the page id plus edit. beforeDoOperation later reads
     * this list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggling enablegroup only marks the change for the parent and is not recorded as a row
        // edit.
        if ("enablegroup".equals(e.getProperty().getName())) {
            this.getPageCache().put("taxtypechange", "yhs");
            return;
        }
        // Dates typed by the user are snapped to the first or last day of their month, for example
        // the 15th becomes the 1st for effectivedate and the last day of that month for
        // expirydate.
        if ("effectivedate".equals(e.getProperty().getName()) && this.getModel().getValue(e.getProperty().getName()) != null) {
            Date effectiveDate = (Date) this.getModel().getValue(e.getProperty().getName());
            this.getModel().setValue(e.getProperty().getName(), DateUtils.getFirstDateOfMonth(effectiveDate));
        }
        if ("expirydate".equals(e.getProperty().getName()) && this.getModel().getValue(e.getProperty().getName()) != null) {
            Date expiryDate = (Date) this.getModel().getValue(e.getProperty().getName());
            this.getModel().setValue(e.getProperty().getName(), DateUtils.getLastDateOfMonth(expiryDate));
        }
        if ("taxrate".equals(e.getProperty().getName())) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Choosing a taxrate sets expirydate to the last day of the month in which its
                // tax-table record ends, when that record has an end date. The old zszm no longer
                // belongs to the new item, so it is cleared and editability is recomputed.
                ImmutablePair<Date, Date> datePeriod = getDatePeriod(newValue.getLong("id"), getTcsdTaxrateds());
                if (datePeriod.right != null) {
                    this.getModel().setValue("expirydate", DateUtils.getLastDateOfMonth(datePeriod.right));
                }
            }
            //改变征收品目时，征收子目需要清空
            this.getModel().setValue("zszm",null);
            this.enableSettingZszm();
        }
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        String tempId = changeData.getDataEntity().getString("tempid");

        // 此处将数据变动的明细记录了下来
        if (this.getPageCache().get(this.getView().getPageId() + "edit") == null) {
            this.getPageCache().put(this.getView().getPageId() + "edit", SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        Map<String, List<String>> editDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + "edit"), Map.class);
        if (StringUtils.isNotBlank(tempId)) {
            if (!editDataMap.containsKey(tempId)) {
                editDataMap.put(tempId, new ArrayList<>());
            }
            List<String> editProperties = editDataMap.get(tempId);


            // The first change to a field always records it. A later change that brings the value
            // back to the cached original removes it again, so a field set back by hand does not
            // trigger the confirmation.
            if (!editProperties.contains(e.getProperty().getName())) {
                editProperties.add(e.getProperty().getName());
            } else {
                Map<String, Object> dataCache = (Map<String, Object>) JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "old"), Map.class);
                JSONObject dynamicObject = (JSONObject) dataCache.get(tempId);
                String oldValue;
                String newValue;
                // taxrate is compared by id and dates by yyyy-MM-dd text. Other fields are
                // compared by String.valueOf, so a null new value becomes the text null.
                if ("taxrate".equals(e.getProperty().getName())) {
                    oldValue = String.valueOf(dynamicObject.getJSONObject(e.getProperty().getName()).get("id"));
                    newValue = changeData.getNewValue() != null ? String.valueOf(((DynamicObject) changeData.getNewValue()).getString("id")) : null;
                }  else if ("effectivedate".equals(e.getProperty().getName())) {
                    oldValue = DateUtils.format(dynamicObject.getDate(e.getProperty().getName()), "yyyy-MM-dd");
                    newValue = DateUtils.format((Date) changeData.getNewValue(), "yyyy-MM-dd");
                } else if ("expirydate".equals(e.getProperty().getName())) {
                    oldValue = DateUtils.format(dynamicObject.getDate(e.getProperty().getName()), "yyyy-MM-dd");
                    newValue = DateUtils.format((Date) changeData.getNewValue(), "yyyy-MM-dd");
                } else {
                    oldValue = String.valueOf(dynamicObject.get(e.getProperty().getName()));
                    newValue = String.valueOf(changeData.getNewValue());
                }
                if (StringUtils.equals(oldValue, newValue)) {
                    for (Iterator<String> iterator = editProperties.iterator(); iterator.hasNext(); ) {
                        String fieldName = iterator.next();
                        if (fieldName.equals(e.getProperty().getName())) {
                            iterator.remove(); // Remove the current element from the iterator and the list.
                            break;
                        }
                    }
                }
            }


            this.getPageCache().put(this.getView().getPageId() + "edit", SerializationUtils.toJsonString(editDataMap));
        }
        String name = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
        // Changes made on entry rows mark the dialog as changed, so closeWindowValidate passes the
        // marker to the parent.
        if ("entryentity".equalsIgnoreCase(name)) {
            this.getPageCache().put("taxtypechange","yhs");
        }
    }


    /**
     * For each recorded field of one row, adds a message and the row index when a value field
     * differs from the cached original, ignoring case. For date fields it rebuilds the new range
     * and flags the row only if the start moved later or the end moved earlier.
     */
    private void validateIsShowConfirm(String tempId, Set<String> rowMessage, DynamicObject dynamicObject, int row, Map<String, List<String>> editDataCache,Set<String> reductionRow,Map<String, String> cacheData) {
        Date statDate = null, endDate = null;
        Date oldStartDate = null, oldEndDate = null;
        List<String> fields = Arrays.asList(NOT_TIME_FIELDS);
        Map<String, Object> dataCache = (Map<String, Object>) JSONObject.parseObject(cacheData.get(this.getView().getPageId() + "old"), Map.class);
        Map<String, String> dataCacheName = (Map<String, String>) JSONObject.parseObject(cacheData.get(this.getView().getPageId() + "oldTaxrate"), Map.class);
        String taxrateName = dataCacheName.get(tempId);
        for (String editField : editDataCache.get(tempId)) {
            JSONObject jsonObject = (JSONObject) dataCache.get(tempId);
            if (fields.contains(editField)) {
                String oldValue = jsonObject.getString(editField);
                String newValue = dynamicObject.getString(editField);
                if (!StringUtil.equalsIgnoreCase(oldValue, newValue)) {
                    rowMessage.add(String.format(ResManager.loadKDString("第%1$s行%2$s存在修改", "TaxCategoryYhsDialogPlugin_12", "taxc-tctb-formplugin"), "" + (row + 1), taxrateName));
                    reductionRow.add(String.valueOf(row));
                }
            } else {
                // The old range comes from the cached original. The new start and end come from
                // the edited field snapped to its month, while the other bound is taken from the
                // current row.
                oldStartDate = jsonObject.getDate("effectivedate");
                oldEndDate = jsonObject.getDate("expirydate");
                statDate = jsonObject.getDate("effectivedate");
                endDate = jsonObject.getDate("expirydate");
                Date editDate = dynamicObject.getDate(editField);
                if (editDate != null) {
                    if ("effectivedate".equals(editField)) {
                        statDate = DateUtils.getFirstDateOfMonth(editDate);
                        endDate = endDate.compareTo(dynamicObject.getDate("expirydate")) == 0 ? endDate : dynamicObject.getDate("expirydate");
                    } else if ("expirydate".equals(editField)) {
                        statDate = statDate.compareTo(dynamicObject.getDate("effectivedate")) == 0 ? statDate : dynamicObject.getDate("effectivedate");
                        endDate = DateUtils.getLastDateOfMonth(editDate);
                    }
                }

            }
        }
        // Only a narrowed range is flagged. For example, an original range covering a whole year
        // with the expiry moved to mid-year gives a new end at that month's last day, which is
        // earlier than the old end, so the row is flagged; moving the expiry later is not flagged.
        if (statDate != null && null != oldStartDate && null != oldEndDate
            && (statDate.compareTo(oldStartDate) > 0 || oldEndDate.compareTo(endDate) > 0)) {
            rowMessage.add(String.format(ResManager.loadKDString("第%1$s行%2$s存在修改", "TaxCategoryYhsDialogPlugin_12", "taxc-tctb-formplugin"),
                "" + (row + 1), taxrateName));
            reductionRow.add(String.valueOf(row));
        }

    }

    /**
     * Shows a confirm box with Confirm and Cancel buttons. The main text is chosen by the callback
     * id, the detail text comes from message2, and customValue is passed through to
     * confirmCallBack.
     */
    private void showConfirmTips(String callBackId, String customValue, String message2) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
            ResManager.loadKDString("确认", "TaxCategoryYhsDialogPlugin_13", "taxc-tctb-formplugin"));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("取消", "TaxCategoryYhsDialogPlugin_14", "taxc-tctb-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = "";
        if (StringUtils.equalsIgnoreCase(callBackId, SHOWCONFIRM_DEL)) {
            msg = ResManager.loadKDString(
                "按期申报的印花税会根据税种卡片中生效的税目数据进行税源采集，删除选中的税目后无法恢复，可能会影响税源采集，确认要删除该税目吗？",
                "TaxCategoryYhsDialogPlugin_15", "taxc-tctb-formplugin");
        } else if (StringUtils.equalsIgnoreCase(callBackId, SHOWCONFIRM_EDIT)) {
            msg = ResManager.loadKDString(
                "系统检测到下列数据存在修改，修改后可能导致无法再根据原税目数据进行税源采集，确认要修改吗？",
                "TaxCategoryYhsDialogPlugin_16", "taxc-tctb-formplugin");
        }
        this.getView().showConfirm(msg, message2, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps,
            customValue);
    }

    /**
     * For a confirmed delete, sets yesDel, deletes the grid's selected rows again and marks the
     * change. For a confirmed edit, sets EDIT_YES and runs closeWindowValidate. For a cancelled
     * edit, restores the listed rows from the cached originals.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(fieldKey, SHOWCONFIRM_DEL)) {
            // 选中  确定
            // 标记 已经点击 确定按钮
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(DEL_YES, DEL_YES);
                EntryGrid entryGrid = this.getControl("entryentity");
                // This second delete passes beforeDeleteRow because yesDel is set, and
                // afterDeleteRow then clears the flag.
                this.getModel().deleteEntryRows("entryentity", entryGrid.getSelectRows());
                this.getPageCache().put("taxtypechange",  "yhs");
            }
        } else if (StringUtils.equalsIgnoreCase(fieldKey, SHOWCONFIRM_EDIT)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(EDIT_YES, EDIT_YES);
                this.closeWindowValidate();
            } else {
                //取消  还原修改字段
                Map<String, Object> dataCache = (Map<String, Object>) JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "old"), Map.class);
                String reductionRow = messageBoxClosedEvent.getCustomVaule();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                if(entryEntity.size() > 0&& StringUtil.isNotBlank(reductionRow)){
                    // Each index in the custom value is a row position saved when the prompt was
                    // shown. taxrate is restored by id, the other fields by their cached JSON
                    // values.
                    String[] rows=reductionRow.split(",");
                    Arrays.stream(rows).forEach(o->{
                        int row=Integer.parseInt(o);
                        DynamicObject dynamicObject = entryEntity.get(row);
                        String tempId = dynamicObject.getString("tempid");
                        JSONObject jsonObject = (JSONObject) dataCache.get(tempId);
                        this.getModel().setValue("taxrate", jsonObject.getJSONObject("taxrate").getString("id"),row);
                        this.getModel().setValue("declaretype", jsonObject.get("declaretype"),row);
                        this.getModel().setValue("period", jsonObject.get("period"),row);
                        this.getModel().setValue("effectivedate", jsonObject.get("effectivedate"),row);
                        this.getModel().setValue("expirydate", jsonObject.get("expirydate"),row);
                        this.getModel().setValue("isverify", jsonObject.get("isverify"),row);
                        this.getModel().setValue("hdrate", jsonObject.get("hdrate"),row);
                    });
                }
            }
        }
    }

    /**
     * Loads every tax-table record with its entry rows and no filter. closeWindowValidate calls it
     * once and reuses the array for all rows, while propertyChanged calls it on each taxrate
     * change.
     */
    private DynamicObject[] getTcsdTaxrateds(){
        return BusinessDataServiceHelper.load("tpo_tcsd_taxrate", "id,entryentity,startdate,enddate", new QFilter[0]);
    }

    /**
     * Each result array from TaxcMainYhsBusiness.validate holds the pass flag at index 1 and the
     * message at index 2. The messages of failing results are joined into one error notification,
     * and the method returns false if any result failed.
     */
    private boolean validateEntry(){
        List<Map<String, Object>> infoList = TaxcMainYhsBusiness.getInfoFromYhsEdit(this.getModel().getDataEntity());
        List<Object[]> validates = TaxcMainYhsBusiness.validate(infoList);
        StringBuilder sb = new StringBuilder();
        for (Object[] item : validates) {
            boolean pass = (Boolean)item[1];
            if (!pass) {
                String msg = (String)item[2];
                sb.append(msg);
            }
        }
        if (sb.length() > 0) {
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        return true;
    }
}
