/*
 * Edit plugin for a mapping-relation bill whose entry grid entryentity links each row to a
 * business record (businessid, businessnumber, businessname) and to a set of tax categories
 * (display names in applytaxtype, comma-joined ids in taxcategory). Clicking either text field
 * opens a modal multi-select lookup list. closedCallBack writes the returned rows back into the
 * focused row, and extra business picks become new rows. afterBindData rebuilds the names from the
 * stored ids, and propertyChanged clears the hidden companions when a visible field is emptied.
 * The useorg F7 offers only orgs the user has permission for that the chosen group does not
 * already use, and deleting a row that has a business number first asks for confirmation.
 */
package kd.taxc.tctb.formplugin.org.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 映射方案关系子表插件
 *
 */
public class OrgMapRelationEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 监听新增
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


    }

    /**
     * 监听数据加载
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Lookups below use the id strings split from taxcategory, so the map's keys must be id
        // strings in that same form.
        Map<String, DynamicObject> taxCategoryMap = OrgMapRelationBusiness.getTaxCategoryMap("id", true);
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;
        String taxcategory = null;
        int size = entryCol.size();
        for (int i = 0; i < size; i++) {
            entry = entryCol.get(i);
            taxcategory = entry.getString("taxcategory");
            if (StringUtil.isNotBlank(taxcategory)) {
                // Example: taxcategory "11,12" where only 11 is in the map with name A gives
                // applytaxtype "A" for that row; the unknown id 12 is dropped from the display but
                // stays in taxcategory.
                String[] ids = taxcategory.split(",");
                List<String> idList = Arrays.stream(ids)
                        .filter(id -> !ObjectUtils.isEmpty(taxCategoryMap.get(id)))
                        .map(id -> taxCategoryMap.get(id).getString("name"))
                        .collect(Collectors.toList());
                // Only rows with a non-blank taxcategory and at least one id found are touched;
                // other rows keep whatever applytaxtype they had, since an empty name would clear
                // the row's taxcategory.
                if (!idList.isEmpty()) {
                    this.getModel().setValue("applytaxtype", StringUtil.join(idList, ","), i);
                }
            }
        }
        // The setValue calls in the loop only refresh display text after loading, so the changed
        // flag is reset and the freshly loaded bill does not count as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 页面上字段值改变，给其他字段赋值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("businessnumber".equalsIgnoreCase(propName)) {
            // Only the first change-set entry is read, so the handler assumes one row changes at a
            // time.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object propValue = e.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isEmpty(propValue)) {
                // Emptying the visible number also clears name and id, so the row keeps no hidden
                // link to the record that was removed.
                this.getModel().setValue("businessname", null, rowIndex);
                this.getModel().setValue("businessid", null, rowIndex);
            }
        } else if ("applytaxtype".equalsIgnoreCase(propName)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object propValue = e.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isEmpty(propValue)) {
                // Clearing the names also clears the ids; afterBindData relies on this, which is
                // why it never writes an empty name.
                this.getModel().setValue("taxcategory", null, rowIndex);
                this.getModel().setValue("taxcategoryname", null, rowIndex);
            }
        }
    }

    /**
     * 注册点击及F7选择监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit businessNumberTextEdit = this.getControl("businessnumber");
        // Click listeners on the two text fields route to click(), which opens the lookup lists in
        // place of plain typing.
        businessNumberTextEdit.addClickListener(this);

        TextEdit applyTaxtypeTextEdit = this.getControl("applytaxtype");
        applyTaxtypeTextEdit.addClickListener(this);

        BasedataEdit useorgBasedataEdit = this.getControl("useorg");
        useorgBasedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 使用组织F7只显示当前用户有权限且未在当前映射方案中使用的组织
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("useorg".equals(key)) {
            // The group must be chosen first, because the orgs already in use are looked up by its
            // id.
            DynamicObject group = (DynamicObject) getModel().getValue("group");
            if (ObjectUtils.isEmpty(group)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择映射方案。", "OrgMapRelationEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<Long> enableTaxOrgList = getPermOrgs();
            // 过滤掉已选择的组织
            DynamicObject[] coll = OrgMapRelationBusiness.queryOrgMapRelationByGroupId(group.getLong("id"));
            List<Long> existsIds = Stream.of(coll)
                    .filter(v -> v.getDynamicObject("useorg") != null)
                    .map(v -> v.getDynamicObject("useorg").getLong("id"))
                    .collect(Collectors.toList());
            // Example: permitted orgs [1, 2, 3] with org 2 already used in the group gives the
            // filter id in [1, 3].
            List<Long> conformList = enableTaxOrgList.stream().filter(id -> !existsIds.contains(id)).collect(Collectors.toList());
            QFilter orgQ = new QFilter("id", "in", conformList);
            listShowParameter.getListFilterParameter().setFilter(orgQ);
        }
    }

    /**
     * 根据当前人授权查询用户有权限的组织
     *
     * @return 拥有权限的组织集合
     */
    protected List<Long> getPermOrgs() {
        List<Long> orgIds = new ArrayList<Long>(10);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        String entityid = this.getView().getEntityId();
        // If the form carries no app number, appid stays null and is passed to the permission
        // query as null.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                // If the app lookup throws, the app id is taken from the entity's own metadata
                // instead.
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                ex.getMessage();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, appid, entityid, "47150e89000000ac");
        if (result != null && result.isSuccess()) {
            orgIds = result.getData();
        }
        return orgIds;
    }

    /**
     * 点击事件监听
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // The cast holds because click listeners are added only to the businessnumber and
        // applytaxtype controls.
        String key = ((Control) source).getKey();
        if (StringUtils.equalsIgnoreCase(key, "businessnumber")) {
            DynamicObject group = (DynamicObject) this.getView().getModel().getValue("group");
            if (ObjectUtils.isEmpty(group)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择映射方案。", "OrgMapRelationEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // The group's mapobject gives the entity number whose list is shown, so each group can
            // point rows at a different kind of business record.
            DynamicObject mapObject = group.getDynamicObject("mapobject");
            String entity = mapObject.getString("number");
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entity);

            FormConfig formConfig = FormMetadataCache.getListFormConfig(entity);
            // Without a list form config there is no F7 list form to open, so the click stops with
            // an error.
            if (ObjectUtils.isEmpty(formConfig)) {
                getView().showErrorNotification(ResManager.loadKDString("基础资料打开异常。", "OrgMapRelationEditPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                return;
            }

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // An entity without an alias is treated as having no table, and the list is not
            // opened.
            if (ObjectUtils.isEmpty(entityType.getAlias())) {
                getView().showErrorNotification(ResManager.loadKDString("已选择映射对象的表不存在，请检查。", "OrgMapRelationEditPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            listShowParameter.setFormId(formConfig.getF7ListFormId());

            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            // 设置多选
            listShowParameter.setMultiSelect(true);
            // 设置为查找模式
            listShowParameter.setLookUp(true);
            listShowParameter.setCustomParam("selectaction", "doOpenParent");
            listShowParameter.setCustomParam("modeltype", "BaseFormModel");
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");


            // 选中已选择的记录
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The focused row is the one the lookup fills; its current businessid is used to
            // preselect that record.
            DynamicObject focusRow = this.getModel().getEntryRowEntity("entryentity", entryGrid.getEntryState().getFocusRow());
            // The preselected key must match the entity's primary key type, so businessid is read
            // as a string or as a long.
            if (entityType.getPrimaryKey() instanceof VarcharProp) {
                listShowParameter.setSelectedRow(focusRow.getString("businessid"));
            } else {
                listShowParameter.setSelectedRow(focusRow.getLong("businessid"));
            }
            // 映射对象有启用字段时只显示已启用的数据
            IDataEntityProperty dataEntityProperty = entityType.findProperty("enable");
            // The enable filter is added only when the entity has an enable property with an
            // alias, so entities without that field show all records.
            if (ObjectUtils.isNotEmpty(dataEntityProperty) && StringUtil.isNotBlank(dataEntityProperty.getAlias())) {
                QFilter statusQ = new QFilter("enable", "=", Boolean.TRUE);
                listShowParameter.getListFilterParameter().setFilter(statusQ);
            }

            // The action id is how closedCallBack tells the two lookups apart when the list
            // returns.
            CloseCallBack closeCallBack = new CloseCallBack(this, "businessnumber");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        } else if (StringUtils.equalsIgnoreCase(key, "applytaxtype")) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("bd_taxcategory");
            listShowParameter.setFormId("bos_listf7");

            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            // 设置多选
            listShowParameter.setMultiSelect(true);
            // 设置为查找模式
            listShowParameter.setLookUp(true);
            listShowParameter.setCustomParam("selectaction", "doOpenParent");
            listShowParameter.setCustomParam("modeltype", "BaseFormModel");
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");


            // 选中已选择的记录
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            DynamicObject focusRow = this.getModel().getEntryRowEntity("entryentity", entryGrid.getEntryState().getFocusRow());
            String idString = focusRow.getString("taxcategory");
            // taxcategory holds comma-joined ids, and each non-blank piece must parse as a long;
            // for example, "11,,12" preselects 11 and 12.
            String[] ids = idString.split(",");
            if (ObjectUtils.isNotEmpty(ids)) {
                List<Long> selList = Arrays.stream(ids).filter(o -> StringUtil.isNotBlank(o)).map(o -> Long.valueOf(o)).collect(Collectors.toList());
                listShowParameter.setSelectedRows(selList.toArray());
            }

            // 过滤条件 生效日期、失效日期、启用状态
            QFilter startDateQ = new QFilter("activedate", "<=", new Date());
            QFilter endDateQ = new QFilter("expdate", "is null", null).or(new QFilter("expdate", ">=", new Date()));
            QFilter statusQ = new QFilter("enable", "=", Boolean.TRUE);
            listShowParameter.getListFilterParameter().getQFilters().add(startDateQ);
            listShowParameter.getListFilterParameter().getQFilters().add(endDateQ);
            listShowParameter.getListFilterParameter().getQFilters().add(statusQ);

            CloseCallBack closeCallBack = new CloseCallBack(this, "applytaxtype");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only row deletion is checked; other operations pass straight through.
        if (source instanceof DeleteEntry) {
            // 删除前判断是否有业务对象，有业务对象再提示
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            DynamicObject currentObject = this.getModel().getEntryRowEntity("entryentity", entryGrid.getEntryState().getFocusRow());
            // Rows without a business number are deleted at once, with no prompt.
            if (ObjectUtils.isNotEmpty(currentObject.getString("businessnumber"))) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delentry", this);
                String msg = ResManager.loadKDString("删除业务对象后，取数时将不再取到该对象的数据，确定要删除吗？", "OrgMapRelationEditPlugin_3", "taxc-tctb-formplugin", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
                // The platform's own delete is cancelled here; the rows are removed in
                // confirmCallBack only if the user confirms.
                args.setCancel(true);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        // The id "delentry" matches the listener created in beforeDoOperation, so other confirm
        // dialogs are ignored.
        if (StringUtil.equalsIgnoreCase(fieldKey, "delentry") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            EntryGrid entryGrid2 = this.getView().getControl("entryentity");
            // This deletes the grid's selected rows, which is the selection at the moment the
            // dialog closes.
            this.getModel().deleteEntryRows("entryentity", entryGrid2.getEntryState().getSelectedRows());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, "businessnumber")) {
            ListSelectedRowCollection listDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(listDatas) && listDatas.size() > 0) {
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
                // The first selection overwrites the focused row, and each further one becomes a
                // new row; for example, picking three records on row 0 fills row 0 and adds two
                // rows holding the second and third.
                boolean isFirst = true;
                EntryGrid entryGrid = this.getControl("entryentity");
                int focusRow = entryGrid.getEntryState().getFocusRow();
                for (ListSelectedRow row : listDatas) {
                    if (isFirst) {
                        this.getModel().setValue("businessid", row.getPrimaryKeyValue(), focusRow);
                        this.getModel().setValue("businessnumber", row.getNumber(), focusRow);
                        this.getModel().setValue("businessname", row.getName(), focusRow);
                        isFirst = false;
                    } else {
                        // An empty entry object of the grid's row type is created, and
                        // createNewEntryRow returns the new row's index for the setValue calls.
                        DynamicObject dynamicObject = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                        int index = this.getModel().createNewEntryRow("entryentity", dynamicObject);
                        this.getModel().setValue("businessid", row.getPrimaryKeyValue(), index);
                        this.getModel().setValue("businessnumber", row.getNumber(), index);
                        this.getModel().setValue("businessname", row.getName(), index);
                    }
                }
            }
        } else if (StringUtil.equalsIgnoreCase(actionId, "applytaxtype")) {
            // 弹框回调
            ListSelectedRowCollection listDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(listDatas) && listDatas.size() > 0) {
                // 选择的数据
                EntryGrid entryGrid = this.getControl("entryentity");
                int focusRow = entryGrid.getEntryState().getFocusRow();
                // Names and ids are joined in the same order, so position i in applytaxtype
                // matches position i in taxcategory; for example, picks (11, A) and (12, B) give
                // "A,B" and "11,12".
                String applyTaxtypeName = StringUtil.join(listDatas.stream().map(row -> row.getName()).collect(Collectors.toList()), ",");
                String applyTaxtypeId = StringUtil.join(listDatas.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList()), ",");
                this.getModel().setValue("applytaxtype", applyTaxtypeName, focusRow);
                // taxcategory is written after applytaxtype, so a clearing triggered by setting
                // applytaxtype in propertyChanged cannot erase the new ids.
                this.getModel().setValue("taxcategory", applyTaxtypeId, focusRow);
            }
        }
    }
}
