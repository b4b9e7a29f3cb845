/*
 * Drives the edit form for a custom data-source setting: the user picks a main form entity and
 * optionally a sub-entity, then the "generate" toolbar item reads their metadata and fills the
 * entry grid with one row for each aliased field that isn't already listed, replacing some
 * basedata fields with rows for selected fields of the entity they point to. The organisation,
 * date, year and month header fields mirror boolean flags on the rows; propertyChanged keeps each
 * flag on at most one row, and afterBindData restores the header fields from the flags. Saving
 * runs a fixed chain of checks and may stop for a confirmation that re-invokes save. The page
 * cache carries MAIN_KEY and SUB_KEY (the entities last generated from), plus HAS_SUBENTITY and
 * HAS_SUBTIPS, which generation writes and the save confirmation reads. Modal child forms return
 * their data through closedCallBack, keyed by action id.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 单据:自定义数据源设置
 */
public class DataSourceEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
	/** 主实体标识 */
	private static final String ENTITY_NAME = "entityname";
	/** 子实体名称 标识 */
	public static final String SUB_REAL_NAME = "subrealname";
	/** 主实体名称 标识 */
	public static final String ENTITY_REAL_NAME = "entityrealname";
	/** 子实体标识 */
	private static final String SUB_ENTITY_NAME = "subname";
	/** 工具栏 */
	private static final String TOOL_TBMAIN = "tbmain";
	/** 适用取数规则 */
	private static final String PEEK_RULE = "peekrule";
	/** 是否存在子表单 */
	private static final String HAS_SUBENTITY = "has_subentity";
	/** 是否存在子表单提示 */
	private static final String HAS_SUBTIPS = "has_subtips";
	/** 保存工具栏按钮 */
	private static final String BAR_SAVE = "bar_save";
	/** 是否在追问后 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	/** 实体行标识 */
	private static final String ENTRY_ENTITY = "entryentity";
	/** 自定义数据源设置 */
	private static final String TCTB_CUSTOM_DATASOURCE = "tctb_custom_datasource";

	/**
	 * Single-value access-map field on each entry row; afterF7Select keeps it in step with the
	 * multi-select ACCESSMAPMULT field, and while it is set the row's filter switch (wherestate)
	 * is held off.
	 */
	private static final String ACCESSMAP = "accessmap";

//	集团标准基础数据取数方案数据结构映射表
	private static final String ACCESSMAPMULT = "accessmapmult";

//	设置需要展开的数据结构，key为表单实体编码，value为表单字段编码
	private static final Map<String, Set<String>> entity2FieldsExpand = new HashMap<String, Set<String>>() {{
		// Read by needExpand: a field whose name is in the set for its entity key gets no row of
		// its own and is replaced by rows from the entity that field2Entity gives it, e.g.
		// "account" on gl_balance becomes rows from bd_accountview.
		put("gl_balance", new HashSet<>(Arrays.asList("account", "booktype", "period")));
		put("gl_voucher", new HashSet<>(Arrays.asList("account", "booktype", "vouchertype","period")));
		put("entries", new HashSet<>(Collections.singletonList("account")));
	}};

//  设置基础资料展开后显示的表单字段，key为表单实体编码，value为表单字段编码
	private static final Map<String, Set<String>> entity2FieldsShow = new HashMap<String, Set<String>>() {{
		// Read by entry() for every entity key it walks: when the key is present, only the listed
		// properties become rows; a key that is absent lets every aliased property through.
		// Combined with expansion, gl_balance.account yields rows "account.number" and
		// "account.name".
		put("bd_accountbookstype", new HashSet<>(Arrays.asList("number", "name")));
		put("bd_accountview", new HashSet<>(Arrays.asList("number", "name")));
		put("gl_vouchertype", new HashSet<>(Arrays.asList("number", "name")));
		put("bd_period", new HashSet<>(Collections.singletonList("begindate")));
	}};


//	设置需要展开的实体，key为表单字段编码，value为表单实体编码
	private static final Map<String, String> field2Entity = new HashMap<String, String>() {{
		// Looked up with the full field name passed to needExpand; that name has no prefix only
		// for top-level fields, so nested names such as "account.number" never match here.
		put("booktype", "bd_accountbookstype");
		put("account", "bd_accountview");
		put("vouchertype", "gl_vouchertype");
		put("period", "bd_period");
	}};

//	主实体编码-明细实体编码
	private static final Map<String, String> ENTITY_V3 = new HashMap<String, String>(){{
		// When the chosen main entity is a key here, setColumnValue marks only the field named
		// "column" as an amount, instead of deciding by the BigDecimal type.
		put("tpo_declare_main_tsc","tpo_declare_detail_tsc");
		put("tpo_declare_main_tsd","tpo_declare_detail_tsd");
	}};
	/**
	 * Page-cache keys holding the main and sub entity numbers that rows were last generated for;
	 * itemClick compares them with the current values to decide whether to wipe the grid, and
	 * entry() reads MAIN_KEY for needExpand.
	 */
	private static final String MAIN_KEY =  "main";
	private static final String SUB_KEY = "sub";
	private static final String BBLX = "bblx";
	private static final String ORGFIELD = "orgfield";
	private static final String DATEFIELD = "datefield";
	private static final String YEARFIELD = "yearfield";
	private static final String MONTHFIELD = "monthfield";
	private static final String ORGDESC = "orgdesc";
	private static final String DATEDESC = "datedesc";
	private static final String YEARDESC = "yeardesc";
	private static final String MONTHDESC = "monthdesc";
	/**
	 * Maps each description header field to its value field; click passes the value key to the
	 * field picker, closedCallBack writes both, and propertyChanged clears the value when its
	 * description is emptied.
	 */
	private static final Map<String,String> FIELD_MAP = new HashMap<String,String>(){{
		put(ORGDESC,ORGFIELD);
		put(DATEDESC,DATEFIELD);
		put(YEARDESC,YEARFIELD);
		put(MONTHDESC,MONTHFIELD);
	}};

	/**
	 * Used both as the operation key handled in afterDoOperation and as the entry-row field that
	 * stores the returned drill-down link setting.
	 */
	private static final String DRILLDOWNLINKSETTING = "drilldownlinksetting";

	@Override
	public void afterBindData(EventObject e) {
		// Runs after data is bound, so the model already holds the saved rows that the three calls
		// at the end read from.
		BaseView baseView =  (BaseView)e.getSource();
		OperationStatus status = baseView.getFormShowParameter().getStatus();
		// In edit status the entity fields are locked, so saved rows cannot drift from the entity
		// they were generated from.
		if (OperationStatus.EDIT.equals(status)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{ENTITY_NAME, SUB_ENTITY_NAME});
		}
		DynamicObject dynamicObject = (DynamicObject)getModel().getValue("group");
		// Peek rule becomes mandatory unless the group number is one of these three;
		// checkFieldIntegrity applies the same list on save. A null group leaves it optional here.
		if (null !=dynamicObject &&
				(!"ds_yscj".equalsIgnoreCase(dynamicObject.getString("number"))&&
				 !"ds_tjsjqs".equalsIgnoreCase(dynamicObject.getString("number"))&&
				 !"ds_jtsjqs".equalsIgnoreCase(dynamicObject.getString("number")))){
			FieldEdit control = this.getControl(PEEK_RULE);
			if(null!=control) {
				control.setMustInput(true);
			}
		}
		// 根据分录勾选状态回填组织、时间字段
		dealStateField();
		// 处理主实体名称，子实体名称
		dealEntityName();
		// 处理下钻链接设置
		dealDrillDownLinkSetting();
	}

	/**
	 * 处理下钻链接设置
	 */
	private void dealDrillDownLinkSetting(){
		// Enables each row's drilldownlink checkbox only where drilldown is ticked, so a link can
		// only be set on drill-down rows.
		int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
		for (int i = 0; i < rowCount; i++) {
			boolean drilldown = (boolean)getModel().getValue("drilldown", i);
			getView().setEnable(drilldown, i, "drilldownlink");
		}
	}

	@Override
	public void initialize(){
		super.initialize();
		// The package-data listener runs as each row is sent to the grid; for the drilldownlinkop
		// operation column it locks every item on rows whose drilldownlink is false, so the link
		// setting operation cannot be clicked there.
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.addPackageDataListener((pkEvent) -> {
			boolean drilldownlink = pkEvent.getRowData().getBoolean("drilldownlink");
			if (pkEvent.getSource() instanceof OperationColumn && "drilldownlinkop".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
				List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
				operationColItems.forEach(operationColItem -> {
					operationColItem.setLocked(!drilldownlink);
				});
			}
		});
	}

	/**
	 * 父子表单名称
	 */
	private void dealEntityName() {
		// Rebuilds the display names from metadata instead of trusting stored text. The sub-entity
		// is looked up first among the main entity's own entities, then as a separate main entity;
		// if that lookup throws, the name stays empty, so the result is e.g. "Voucher." rather
		// than "Voucher.Entries".
		String entityNumber = (String) getModel().getValue(ENTITY_NAME);
		String subEntityNumber = (String) getModel().getValue(SUB_ENTITY_NAME);
		String subEntityName = "";
		if (!StringUtil.isEmpty(entityNumber)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			String entityName = dataEntityType.getAllEntities().get(entityNumber).getDisplayName().getLocaleValue();
			getModel().setValue(ENTITY_REAL_NAME, entityName);
			if (!StringUtil.isEmpty(subEntityNumber)) {
				if (dataEntityType.getAllEntities().get(subEntityNumber) != null) {
					subEntityName = dataEntityType.getAllEntities().get(subEntityNumber).getDisplayName().getLocaleValue();
				} else {
					try {
						MainEntityType subDataEntityType = EntityMetadataCache.getDataEntityType(subEntityNumber);
						subEntityName = subDataEntityType.getDisplayName().getLocaleValue();
					} catch (Exception e) {
						e.getMessage();
					}
				}
				getModel().setValue(SUB_REAL_NAME, String.format("%s.%s", entityName, subEntityName));
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		BillModel billModel = (BillModel) e.getSource();
		// Appends "_copy" so the copy's business name differs from the source, which the
		// duplicate-name check on save would otherwise match inside the same group when the copy
		// is saved as new.
		String bizname = billModel.getValue("bizname").toString();
		getModel().setValue("bizname",bizname + "_copy");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Save checks run in this order and each one cancels the save at its first failure:
		// required header fields, duplicate business name (new bills only), non-empty entry grid,
		// org/time field selection, amount access logic, then the sub-entity confirmation.
		if (StringUtil.equals(operate.getOperateKey(), "save")) {
			String integrityInfo = checkFieldIntegrity();
			// Null means every required header field is filled; any other value is a ready-made
			// message.
			if (integrityInfo != null) {
				getView().showErrorNotification(integrityInfo);
				args.setCancel(true);
				return;
			}
			//不能存在相同的业务，数据来源的名称
			if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
				String bizname = getModel().getValue("bizname").toString();
				DynamicObject groupObject = (DynamicObject) getModel().getValue("group");
				QFilter q1 = new QFilter("group.id", "=", groupObject.getPkValue());
				QFilter q2 = new QFilter("bizname", "=", bizname);
				// Matches on both group id and business name, so the same name is allowed under a
				// different group.
				DynamicObject d = QueryServiceHelper.queryOne(TCTB_CUSTOM_DATASOURCE, "id",new QFilter[] { q1,q2 });
				if (d != null) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：%2$s下已存在相同的业务名称，请修改。","DataSourceEditPlugin_0", "taxc-tctb-formplugin", new Object[]{}),bizname,groupObject.getString("name")));
					args.setCancel(true);
					return;
				}

			}
			DynamicObjectCollection ds = getModel().getEntryEntity(ENTRY_ENTITY);
			// Rows come only from the generate button, so an empty grid means generation never
			// ran.
			if (ds == null || ds.size() <= 0) {
				getView().showErrorNotification(
						ResManager.loadKDString("请先点击生成按钮，生成实体字段。", "DataSourceEditPlugin_1", "taxc-tctb-formplugin", new Object[]{}));
				args.setCancel(true);
				return;
			}
			// 校验字段有效性
			String validityInfo = checkFieldValidity();
			if (!StringUtils.isBlank(validityInfo)) {
				getView().showErrorNotification(validityInfo);
				args.setCancel(true);
				return;
			}
            //取数逻辑检验
			List<String> hintInfo = checkAmountIsConfigAccesslogic();
			// One hint is shown as a tip; two or more open the operation-result form with the full
			// list.
			if (hintInfo.size() > 0) {
				showResultMulti(hintInfo);
				args.setCancel(true);
				return;
			}

			String subEntityNumber = (String) getModel().getValue(SUB_ENTITY_NAME);
			String hasSubEntity = getPageCache().get(HAS_SUBENTITY);
			// HAS_SUBENTITY is "1" when the last generated main entity had more than one entity,
			// so saving with no sub-entity chosen asks first.
			if (StringUtil.isBlank(subEntityNumber) && StringUtil.isNotBlank(hasSubEntity)
					&& "1".equals(hasSubEntity)) {
				RefObject<String> afterConfirm = new RefObject<String>();
				// 未经确认时先提示
				if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
					showConfirmTips();
					args.setCancel(true);
				}
				operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Opens the drill-down link settings for the focused row, passing that row's index so the
		// callback writes the result back to the same row.
		if (DRILLDOWNLINKSETTING.equals(e.getOperateKey())) {
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			int index = entryGrid.getEntryState().getFocusRow();
			String mainNumber = (String)getModel().getValue(ENTITY_NAME);
			DynamicObjectCollection entryObjs = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
			// Maps each row's fieldname to its bizsubname for the child form; if two rows share a
			// fieldname, the merge function keeps the later row's name.
			Map<String, String> fieldAliasMap = entryObjs.stream().collect(Collectors.toMap((k) -> {
				return k.getString("fieldname");
			}, (v) -> {
				return v.getString("bizsubname");
			}, (v1, v2) -> {
				return v2;
			}));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCustomParam(DRILLDOWNLINKSETTING,getModel().getValue(DRILLDOWNLINKSETTING, index));
			formShowParameter.setCustomParam("entitynumber",mainNumber);
			formShowParameter.setCustomParam("fieldAliasMap",fieldAliasMap);
			formShowParameter.setCustomParam("index",index);
			Object subEntity = getModel().getValue(SUB_ENTITY_NAME);
			if (ObjectUtils.isNotEmpty(subEntity)) {
				formShowParameter.setCustomParam("subentitynumber", subEntity);
			}
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "drillDownLinkSettingCallBack"));
			formShowParameter.setFormId("tctb_drilldownlinksetting");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The entity and description fields open pickers from click; both access-map editors and
		// the peek-rule editor get beforeF7Select, and only the multi-select access map also gets
		// afterF7Select.
		addClickListeners(ENTITY_NAME, SUB_ENTITY_NAME,ORGDESC, DATEDESC, YEARDESC, MONTHDESC);
		addItemClickListeners(TOOL_TBMAIN, BAR_SAVE);
        BasedataEdit accessMapEdit = this.getControl(ACCESSMAP);
        BasedataEdit accessMapMultEdit = this.getControl(ACCESSMAPMULT);
		BasedataEdit peekRuleEdit = this.getControl(PEEK_RULE);
        accessMapEdit.addBeforeF7SelectListener(this);
        accessMapMultEdit.addBeforeF7SelectListener(this);
        accessMapMultEdit.addAfterF7SelectListener(this);
		peekRuleEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		// Lists form metadata restricted to bill and base-data form models, including ones that
		// are not visible or not deployed; the choice returns through formCallBack.
		if (ENTITY_NAME.equalsIgnoreCase(key)) {
			ListShowParameter listShowParameter =  createAndSetListShowParameter(
					"bos_formmeta","bos_devp_formtreelistf7",ResManager.loadKDString("通用表单选择","DataSourceEditPlugin_2","taxc-tctb-formplugin", new Object[0]),false);
			if (listShowParameter != null) {
				listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
				listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
				listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
				List<QFilter> qFilters =new ArrayList<>();
				qFilters.add(new QFilter("modeltype", "in",Arrays.asList("BillFormModel","BaseFormModel")));
				listShowParameter.getListFilterParameter().setQFilters(qFilters);
				getView().showForm(listShowParameter);
			}
		} else if (SUB_ENTITY_NAME.equalsIgnoreCase(key)) {
			IDataModel model = getModel();
			String mainNumber = (String) model.getValue(ENTITY_NAME);
			if (StringUtils.isBlank(mainNumber)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择实体编码。", "DataSourceEditPlugin_3", "taxc-tctb-formplugin", new Object[]{}));
				return;
			}
			showSubEntityForm(mainNumber);
		} else if (ORGDESC.equals(key) || DATEDESC.equals(key) || YEARDESC.equals(key) || MONTHDESC.equals(key)) {
			IDataModel model = getModel();
			String mainNumber = (String) model.getValue(ENTITY_NAME);
			if (StringUtils.isBlank(mainNumber)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择实体编码。", "DataSourceEditPlugin_3", "taxc-tctb-formplugin", new Object[]{}));
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCustomParam("fieldtype",key);
			formShowParameter.setCustomParam("fieldkey",FIELD_MAP.get(key));
			formShowParameter.setCustomParam("entitynumber",mainNumber);
			Object subEntity = getModel().getValue(SUB_ENTITY_NAME);
			if (ObjectUtils.isNotEmpty(subEntity)) {
				formShowParameter.setCustomParam("subentitynumber", subEntity);
			}
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "fieldCallBack"));
			formShowParameter.setFormId("tctb_field_select");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * Opens the sub-entity picker in view status as a modal child of this page; the selection
	 * returns through subFormCallBack as a JSON object with number and name.
	 */
	private void showSubEntityForm(String mainNumber) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId("tctb_datasource_subentity");
		showParameter.setCaption(ResManager.loadKDString("关联子实体", "DataSourceEditPlugin_4", "taxc-tctb-formplugin", new Object[]{}));
		showParameter.setParentPageId(getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("mainEntity", mainNumber);
		CloseCallBack closeCallBack = new CloseCallBack(this, "subFormCallBack");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes on the box raised by showConfirmTips (callback id BAR_SAVE) re-runs save,
		// with afterconfirm set so beforeDoOperation skips the prompt.
		if (BAR_SAVE.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			getView().invokeOperation("save", operateOption);
		}
	}

	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Generate: when the cached main or sub entity differs from the current one, every row is
		// deleted first; otherwise rows are kept and setColumnValue skips fields already present,
		// so only new fields are added. Example: cache MAIN_KEY "A", current "B" gives a fresh
		// grid.
		if ("generate".equalsIgnoreCase(key)) {
			String number = (String)getModel().getValue(ENTITY_NAME);
			String subNumber = (String)getModel().getValue(SUB_ENTITY_NAME);
			if (StringUtil.isBlank(number)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择实体编码。", "DataSourceEditPlugin_5", "taxc-tctb-formplugin", new Object[]{}));
				return;
			}
			if ((getView().getPageCache().get(MAIN_KEY) != null && !number.equals(getView().getPageCache().get(MAIN_KEY))) || (getView().getPageCache().get(SUB_KEY) != null && !subNumber.equals(getView().getPageCache().get(SUB_KEY)))) {
				getModel().deleteEntryData(ENTRY_ENTITY);
			}
			// The cache is updated before createEntry because entry() reads MAIN_KEY for
			// needExpand, so it must already hold the current main entity.
			getView().getPageCache().put(MAIN_KEY, number);
			getView().getPageCache().put(SUB_KEY, subNumber);
			createEntry(number, subNumber, null);
		}
	}

	public void closedCallBack(ClosedCallBackEvent event) {
		// A null return means the child form closed without a choice, and nothing changes.
		if (event.getReturnData() != null) {
			String callBackID = event.getActionId();
			IDataModel model = getModel();
			if ("formCallBack".equalsIgnoreCase(callBackID)) {
				ListSelectedRowCollection rt = (ListSelectedRowCollection)event.getReturnData();
				// Only the first selected row is used. The number is also stored as the bill's
				// name, and when the entity has more than one entity the sub-entity picker opens
				// straight away.
				String itemNumber = rt.get(0).getNumber();
				String itemName = rt.get(0).getName();
				model.setValue(ENTITY_NAME, itemNumber);
				model.setValue("name", itemNumber);
				model.setValue(ENTITY_REAL_NAME, itemName);
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(itemNumber);
				Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
				if (entityMap != null && entityMap.size() > 1) {
					showSubEntityForm(itemNumber);
				}
			} else if ("subFormCallBack".equalsIgnoreCase(callBackID)) {
				JSONObject reObj = (JSONObject)event.getReturnData();
				if (reObj != null && reObj.size() > 0) {
					model.setValue(SUB_ENTITY_NAME, reObj.getString("number"));
					model.setValue(SUB_REAL_NAME, reObj.getString("name"));
				}
			}else if("fieldCallBack".equalsIgnoreCase(callBackID)){
				// fieldtype carries the description key; setting the mapped value field triggers
				// propertyChanged, which moves the matching row flag.
				Map<String,Object> reObj = (Map<String,Object>)event.getReturnData();
				if (reObj != null && reObj.containsKey("fieldtype") && reObj.containsKey("fieldtext")) {
					model.setValue(((String)reObj.get("fieldtype")),reObj.get("fieldtext"));
					model.setValue(FIELD_MAP.get(reObj.get("fieldtype")),reObj.get("fieldvalue"));
				}
			}else if ("drillDownLinkSettingCallBack".equalsIgnoreCase(callBackID)) {
				JSONObject reObj = (JSONObject)event.getReturnData();
				if (reObj != null && reObj.size() > 0) {
					// The returned index is the row the dialog was opened for in afterDoOperation.
					model.setValue(DRILLDOWNLINKSETTING,reObj.getString(DRILLDOWNLINKSETTING),reObj.getInteger("index").intValue());
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// For the access-map fields the F7 list is shaped by the focused row: its fieldname is
		// looked up on the main entity, and only a basedata property allows selection.
		String property = beforeF7SelectEvent.getProperty().getName();
		if (StringUtil.equalsIgnoreCase(property, ACCESSMAP) ||StringUtil.equalsIgnoreCase(property, ACCESSMAPMULT)) {
			EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
			int focusRow = entryGrid.getEntryState().getFocusRow();
			DynamicObject focusRowObject = getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
			String fieldname = focusRowObject.getString("fieldname");
//		判断是否是基础资料
			String entityNumber = (String) getModel().getValue(ENTITY_NAME);
			String entityName = getModel().getValue(ENTITY_REAL_NAME).toString();
			if (StringUtil.isBlank(entityNumber)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择实体编码。", "DataSourceEditPlugin_5", "taxc-tctb-formplugin", new Object[]{}));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			IDataEntityProperty dynamicProperty =  mainEntityType.findProperty(fieldname);
//		仅基础资料字段可设置取数映射
			if (dynamicProperty instanceof BasedataProp) {
				DynamicObjectCollection entityCol = getModel().getEntryEntity(ENTRY_ENTITY);
//			其他行已选择的取数映射
				List<String> selectedAccessList = entityCol.stream()
						.filter(e -> e.get(ACCESSMAP) != null && entityCol.indexOf(e) != focusRow)
						.map(e -> ((DynamicObject) e.get(ACCESSMAP)).getString("number"))
						.collect(Collectors.toList());
				BasedataProp basedataProp = (BasedataProp) dynamicProperty;
				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				listShowParameter.setCaption(ResManager.loadKDString("请选择映射关系", "DataSourceEditPlugin_7", "taxc-tctb-formplugin", new Object[]{}));
				// A non-flex basedata field limits the mapping list to records whose mapobject is
				// that field's base entity id; flex fields get no such filter.
				if (!(basedataProp instanceof FlexProp)) {
					QFilter mapobjectQ = new QFilter("mapobject", "=",
						basedataProp.getBaseEntityId());
					listShowParameter.getListFilterParameter().setFilter(mapobjectQ);
				}
			}else {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("实体名称%s中：只有字段类型是“基础资料”的字段才可以设置取数映射。", "DataSourceEditPlugin_8", "taxc-tctb-formplugin", new Object[]{}),
						entityName));
				// Cancelling here stops the F7 list from opening for fields that are not basedata.
				beforeF7SelectEvent.setCancel(true);
			}
		}else if (PEEK_RULE.equals(property)){
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			// Two fixed rule ids are removed from the peek-rule tree list.
			QFilter filter = new QFilter("id", "not in", Arrays.asList(1057915015098544128L,1057915152805978112L));
			formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first change in the change set is read.
		ChangeData changeData = e.getChangeSet()[0];
//		实体名称改变，清空已填入的实体字段
		if (ENTITY_NAME.equals(propertyName)) {
			this.getModel().setValue(SUB_ENTITY_NAME, "");
			this.getModel().setValue(SUB_REAL_NAME, "");
			// 清除版本类型
			this.getModel().setValue(BBLX, null);
			clearFields();
			if (StringUtil.isEmpty((String) changeData.getNewValue())) {
				this.getModel().setValue(ENTITY_NAME, "");
				this.getModel().setValue(ENTITY_REAL_NAME, "");
				this.getModel().setValue("name", "");
				this.getModel().setValue(SUB_REAL_NAME, "");
			}
			String groupNumber = ((DynamicObject)getModel().getValue("group")).getString("number");
			BasedataEdit bblxEdit = getView().getControl(BBLX);
			// 版本类型
			if("ds_yscj".equalsIgnoreCase(groupNumber)||"ds_tjsjqs".equalsIgnoreCase(groupNumber)||"ds_nsqs".equalsIgnoreCase(groupNumber)){

				if (EntityV3Constant.ENTITY_V3.containsKey(changeData.getNewValue())) {
					bblxEdit.setMustInput(true);
					getView().setEnable(true,BBLX);
				} else {
					bblxEdit.setMustInput(false);
					getView().setEnable(false,BBLX);
				}
			}else{
				bblxEdit.setMustInput(false);
			}
			// For those entities the date and org header fields are prefilled from the skssqz and
			// org properties when they exist; setColumnValue later flags the matching rows because
			// their names equal these values.
			if (EntityV3Constant.ENTITY_V3.containsKey(changeData.getNewValue())) {
				IDataEntityProperty skssqzProp = MetadataUtil.findProp((String) changeData.getNewValue(), "skssqz");
				if (skssqzProp != null) {
					getModel().setValue(DATEFIELD, "skssqz");
					getModel().setValue(DATEDESC, skssqzProp.getDisplayName().getLocaleValue());
				}
				IDataEntityProperty orgProp = MetadataUtil.findProp((String) changeData.getNewValue(), "org");
				if (orgProp != null) {
					getModel().setValue(ORGFIELD, "org");
					getModel().setValue(ORGDESC, orgProp.getDisplayName().getLocaleValue());
				}
			}

			// Storing the old entity makes the next generate see a mismatch and wipe rows built
			// for it.
			getView().getPageCache().put(MAIN_KEY, String.valueOf(changeData.getOldValue()));
		}
		//子实体变动，清空字段
		if (SUB_ENTITY_NAME.equals(propertyName)) {
			if (StringUtil.isEmpty((String) changeData.getNewValue())) {
				this.getModel().setValue(SUB_ENTITY_NAME, "");
				this.getModel().setValue(SUB_REAL_NAME, "");
			}
			getView().getPageCache().put(SUB_KEY, String.valueOf(changeData.getOldValue()));
			clearFields();
		}
//		组织，取数对象勾选时 其他行忽略勾选状态
		if (ORGFIELD.equals(propertyName)) {
			boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
			String fieldName = (String) changeData.getNewValue();
			if(isClear) {
				fieldName = (String) changeData.getOldValue();
			}
			setFieldProperties("orgstate", fieldName, null,isClear);
		}
		// A date field excludes year and month fields: choosing one clears both header pairs and
		// sets yearstate and monthstate false on every row.
		if (DATEFIELD.equals(propertyName)) {
			List<String> fieldList = new ArrayList<>();
			fieldList.add("yearstate");
			fieldList.add("monthstate");
			if (EmptyCheckUtils.isNotEmpty(changeData.getNewValue())) {
				getModel().setValue(YEARFIELD,null);
				getModel().setValue(MONTHFIELD,null);
				getModel().setValue(YEARDESC,null);
				getModel().setValue(MONTHDESC,null);
			}
			boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
			String fieldName = (String) changeData.getNewValue();
			if(isClear) {
				fieldName = (String) changeData.getOldValue();
			}
			setFieldProperties("datastate",fieldName,fieldList,isClear);
		}
		// Year and month can coexist, but either one clears the date pair and sets datastate false
		// on every row; the other of year or month keeps its flag.
		if (YEARFIELD.equals(propertyName) || MONTHFIELD.equals(propertyName)) {
			List<String> fieldList = new ArrayList<>();
			fieldList.add("datastate");
			String property = YEARFIELD.equals(propertyName) ? "yearstate" : "monthstate";
			if (EmptyCheckUtils.isNotEmpty(changeData.getNewValue())) {
				getModel().setValue(DATEFIELD,null);
				getModel().setValue(DATEDESC,null);
			}
			boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
			String fieldName = (String) changeData.getNewValue();
			if(isClear) {
				fieldName = (String) changeData.getOldValue();
			}
			setFieldProperties(property, fieldName, fieldList, isClear);
		}
		// Emptying a description clears its value field, which reruns the branches above and
		// switches that row flag off.
		if ((YEARDESC.equals(propertyName)||MONTHDESC.equals(propertyName)||ORGDESC.equals(propertyName)||DATEDESC.equals(propertyName))) {
			if (EmptyCheckUtils.isEmpty(changeData.getNewValue())) {
				getModel().setValue(FIELD_MAP.get(propertyName),null);
			}
		}
		// Choosing an access map forces the focused row's filter switch off.
		if(StringUtil.equalsIgnoreCase(propertyName, ACCESSMAP)){
			Object newValue = changeData.getNewValue();
			if (ObjectUtils.isNotEmpty(newValue)) {
				EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
				int focusRow = entryGrid.getEntryState().getFocusRow();
				this.getModel().setValue("wherestate",String.valueOf(0),focusRow);
			}
		}
		if(StringUtil.equalsIgnoreCase(propertyName, "wherestate")){
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			int focusRow = entryGrid.getEntryState().getFocusRow();
			DynamicObject focusRowObject = getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
			Object newValue = changeData.getNewValue();
			// Turning the filter switch on for a row that already has an access map is reverted to
			// "0" with a tip.
			if(newValue instanceof Boolean && (Boolean)newValue){
				if(ObjectUtils.isNotEmpty(focusRowObject.getString(ACCESSMAP))){
					getView().showTipNotification(ResManager.loadKDString("该字段已设置取数映射，不能打开过滤条件开关。",
							"DataSourceEditPlugin_9", "taxc-tctb-formplugin", new Object[]{}));
					this.getModel().setValue("wherestate",String.valueOf(0),focusRow);
				}
			}
		}

		// Toggling drilldown resets that row's link flag and link setting, then enables the link
		// checkbox only if drilldown is on.
		if (StringUtil.equalsIgnoreCase(propertyName, "drilldown")) {
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			int focusRow = entryGrid.getEntryState().getFocusRow();
			getModel().setValue("drilldownlink",false,focusRow);
			getModel().setValue(DRILLDOWNLINKSETTING,null,focusRow);
			boolean drilldown = (boolean)getModel().getValue("drilldown", focusRow);
			getView().setEnable(drilldown, focusRow, "drilldownlink");
		}

		// The grid refresh re-runs the package-data listener from initialize, so the link
		// operation column is locked or unlocked to match the new flag.
		if (StringUtil.equalsIgnoreCase(propertyName, "drilldownlink")) {
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			int focusRow = entryGrid.getEntryState().getFocusRow();
			this.getModel().setValue(DRILLDOWNLINKSETTING, null, focusRow);
			dealDrillDownLinkSetting();
			this.getView().updateView(ENTRY_ENTITY);
		}

	}

	/**
	 * Each setValue fires propertyChanged, which switches off the matching row flags as well.
	 */
	private void clearFields() {
		getModel().setValue(ORGFIELD, null);
		getModel().setValue(DATEFIELD, null);
		getModel().setValue(YEARFIELD, null);
		getModel().setValue(MONTHFIELD, null);
		getModel().setValue(ORGDESC, null);
		getModel().setValue(DATEDESC, null);
		getModel().setValue(YEARDESC, null);
		getModel().setValue(MONTHDESC, null);
	}


	/**
	 * 将当前行属性设置为true，其他行属性设置为false
	 * @param propertyName
	 * @param rowIndex
	 * @param fieldList 其他属性名称
	 */
	private void setFieldProperties(String propertyName, int rowIndex,List<String> fieldList,boolean isclear) {
		// Leaves propertyName true on rowIndex alone (none if isclear) and sets every fieldList
		// column false on all rows. Example: 3 rows, rowIndex 1, isclear false gives false, true,
		// false.
		DynamicObjectCollection ds = getModel().getEntryEntity(ENTRY_ENTITY);
		for (int i = 0; i < ds.size(); i++) {
			if (i==rowIndex&&!isclear){
				getModel().setValue(propertyName, Boolean.TRUE, i);
			}else{
				getModel().setValue(propertyName, Boolean.FALSE, i);
			}
			if(fieldList!=null){
				for(String itemName:fieldList){
					getModel().setValue(itemName, Boolean.FALSE, i);
				}
			}
		}
	}

	/**
	 * 将当前字段属性设置为true，其他行属性设置为false
	 * @param propertyName
	 * @param fieldName
	 * @param fieldList 其他属性名称
	 */
	private void setFieldProperties(String propertyName, String fieldName,List<String> fieldList,boolean isclear) {
		// Finds the first row whose fieldname matches and converts its 1-based seq to a row index;
		// with no rows or no match nothing changes.
		DynamicObjectCollection ds = getModel().getEntryEntity(ENTRY_ENTITY);
		if(CollectionUtils.isNotEmpty(ds)){
			Optional<DynamicObject> fieldObj = ds.stream().filter(o -> StringUtil.equals(fieldName, o.getString("fieldname"))).findFirst();
			if(fieldObj.isPresent()){
				int rowIndex = fieldObj.get().getInt("seq") - 1;
				setFieldProperties(propertyName, rowIndex, fieldList,isclear);
			}
		}
	}

	protected ListShowParameter createAndSetListShowParameter(String billFormId, String formId, String caption, boolean isMultiSelect) {
		// Builds a single- or multi-select list over billFormId but shows it with the given form
		// id and caption.
		ListShowParameter para = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
		para.setCaption(caption);
		para.setFormId(formId);
		return para;
	}

//	如果金额字段没有取数逻辑，则需提醒
	private List<String> checkAmountIsConfigAccesslogic() {
		// Only the ds_nsqs group needs access logic on amount rows; other groups get an empty list
		// and pass.
		List<String> hintList = new ArrayList<>();
		String groupNumber = ((DynamicObject)getModel().getValue("group")).getString("number");
		if(!StringUtil.equalsIgnoreCase(groupNumber, "ds_nsqs")){
			return hintList;
		}
		DynamicObjectCollection ds = getModel().getEntryEntity(ENTRY_ENTITY);
		for (int i = 0; i < ds.size(); i++) {
			DynamicObject d = ds.get(i);
			if(d.getBoolean("isamount") && StringUtil.isBlank(d.getString("accesslogic"))) {
				// Row numbers are 1-based for the user, e.g. index 2 yields "第3行。" followed by the
				// row's business name and the requirement text.
				int seq = i + 1;
				hintList.add(
						String.format(ResManager.loadKDString("第%s行。","DataSourceEditPlugin_10", "taxc-tctb-formplugin", new Object[]{}),seq)
								.concat(d.getString("bizsubname"))
								.concat(ResManager.loadKDString("为金额字段必须设置取数逻辑。","DataSourceEditPlugin_11", "taxc-tctb-formplugin", new Object[]{}))
				);
			}
		}
		return hintList;
	}

	private void showResultMulti(List<String> hintList) {
		if (hintList.size() == 1) {
			getView().showTipNotification(hintList.get(0));
		} else {
			FormShowParameter parameters = new FormShowParameter();
			parameters.getOpenStyle().setShowType(ShowType.Modal);
			parameters.setFormId("bos_operationresult");
			parameters.setShowTitle(false);
			parameters.setCustomParam("operateName", "");
			parameters.setCustomParam("title", "");
			parameters.setCustomParam("errorMsg", hintList);
			getView().showForm(parameters);
		}
	}

	private void dealStateField() {
		// Copies each of the four row flags back to its header pair, using the first flagged row;
		// the stored header values are not trusted on load.
		DynamicObjectCollection entryObjs = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
		// 处理检测字段数据
		if(CollectionUtils.isNotEmpty(entryObjs)){
			Optional<DynamicObject> orgfield = entryObjs.stream().filter(o -> o.getBoolean("orgstate")).findFirst();
			Optional<DynamicObject> datefield = entryObjs.stream().filter(o -> o.getBoolean("datastate")).findFirst();
			Optional<DynamicObject> yearfield = entryObjs.stream().filter(o -> o.getBoolean("yearstate")).findFirst();
			Optional<DynamicObject> monthfield = entryObjs.stream().filter(o -> o.getBoolean("monthstate")).findFirst();
			if(orgfield.isPresent()){
				getModel().setValue(ORGDESC,orgfield.get().get("bizsubname"),orgfield.get().getInt("seq") - 1);
				getModel().setValue(ORGFIELD,orgfield.get().get("fieldname"),orgfield.get().getInt("seq") - 1);
			}
			if(datefield.isPresent()){
				getModel().setValue(DATEFIELD,datefield.get().get("fieldname"),datefield.get().getInt("seq") - 1);
				getModel().setValue(DATEDESC,datefield.get().get("bizsubname"),datefield.get().getInt("seq") - 1);
			}
			if(yearfield.isPresent()){
				getModel().setValue(YEARFIELD,yearfield.get().get("fieldname"),yearfield.get().getInt("seq") - 1);
				getModel().setValue(YEARDESC,yearfield.get().get("bizsubname"),yearfield.get().getInt("seq") - 1);
			}
			if(monthfield.isPresent()){
				getModel().setValue(MONTHFIELD,monthfield.get().get("fieldname"),monthfield.get().getInt("seq") - 1);
				getModel().setValue(MONTHDESC,monthfield.get().get("bizsubname"),monthfield.get().getInt("seq") - 1);
			}
		}
	}

	/**
	 * Tries the sub-entity as one of the main entity's entities; if it is not found there, it is
	 * treated as a main entity of its own with no sub. An empty sub makes the second call return
	 * false at once.
	 */
	private void createEntry(String main, String sub, String parentFieldName) {
		if (StringUtils.isNotEmpty(main)) {
			boolean flag = entry(main, sub, parentFieldName);
			if (!flag) {
				entry(sub, "", parentFieldName);
			}
		}
	}

	/**
	 * Adds rows for the entity whose key equals entryId and for the one equal to sub; every other
	 * entity's display name is collected for the confirmation tip. Returns true only when sub is
	 * one of the entity keys.
	 */
	private boolean entry(String entryId, String sub, String parentFieldName) {
		if (StringUtils.isEmpty(entryId)) {
			return false;
		}
		// Existing rows keyed by getkey, so setColumnValue can skip fields already in the grid.
		Map<String, DynamicObject> map = getEntryList();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryId);
		boolean flag = false;
		Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
		List<String> subEntityName = new ArrayList<>();
		String cacheKey = getPageCache().get(MAIN_KEY);
		for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
			String key = entry.getKey();
			if (!flag && key.equals(sub)) {
				flag = true;
			}
			EntityType entityType = entry.getValue();
			if (!key.equals(entryId) && !key.equals(sub)) {
				subEntityName.add(entityType.getDisplayName().toString());
			} else {

				DataEntityPropertyCollection pros = entityType.getProperties();
				for (IDataEntityProperty property : pros){
					// Properties without a database alias never become rows.
					if (!checkPropertyWithDbField(property)) {
						continue;
					}
					//判断要展示的字段
					Set<String> fieldsShow = entity2FieldsShow.get(key);
					if (null != fieldsShow && !fieldsShow.contains(property.getName())) {
						continue;
					}
					setColumnValue(property, map, key, parentFieldName, cacheKey);
				}
			}
		}
		// Expansion calls entry() recursively, and those calls also write these cache keys, but
		// the outer call writes after its loop, so the main entity's values are what remain.
		if (entityMap.size() > 1) {
			getPageCache().put(HAS_SUBENTITY, "1");
		} else {
			getPageCache().put(HAS_SUBENTITY, "0");
		}
		// The tip lists the unlinked entities' names joined by commas after a fixed prefix;
		// showConfirmTips uses it as the detail text.
		if (subEntityName.size() > 0) {
			StringBuilder subBuilder = new StringBuilder();
			subBuilder.append(ResManager.loadKDString("未关联表单。","DataSourceEditPlugin_12", "taxc-tctb-formplugin", new Object[]{}));
			subBuilder.append(StringUtil.join(subEntityName, ","));
			getPageCache().put(HAS_SUBTIPS, subBuilder.toString());
		} else {
			getPageCache().put(HAS_SUBTIPS, "");
		}
		return flag;
	}

	private void setColumnValue(IDataEntityProperty property, Map<String, DynamicObject> map, String key, String parentFieldName, String cacheKey){
		// Entry collections and unnamed properties are skipped, so only scalar fields become rows.
		if (property instanceof EntryProp || null == property.getDisplayName()) {
			return;
		}

		// Expanded fields get their parent's name as a prefix, e.g. parent "account" and property
		// "number" give "account.number".
		String fieldname = null == parentFieldName ? property.getName() : parentFieldName + "." + property.getName();

		boolean isamount = false;
		boolean orgstate = false;
		boolean datestate = false;
		boolean yearstate = false;
		boolean monthstate = false;
		//是否需要展开字段
		if (needExpand(key, fieldname, cacheKey)) {
			createEntry(field2Entity.get(fieldname), "", fieldname);
			return;
		}

		Class<?> propertyType = property.getPropertyType();
		String descrice;
		String bizsubname;
		if (null != property.getDisplayName()) {

			// When the owning entity has a parent of its own, the entity's display name is
			// prefixed, e.g. "Entries.Amount".
			IDataEntityType parent = property.getParent().getParent();
			if (parent != null) {
				descrice = property.getParent().getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue();
				bizsubname = property.getParent().getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue();
			}else{
				descrice = property.getDisplayName().getLocaleValue();
				bizsubname = property.getDisplayName().getLocaleValue();
			}

		} else {
			descrice = fieldname;
			bizsubname = fieldname;
		}
//		如果选中标准
		String entityName = (String) getModel().getValue(ENTITY_NAME);
		if(ENTITY_V3.containsKey(entityName)){
			if(StringUtil.equals(fieldname, "column")){
				isamount = true;
			}
		}else{
//		判断是不是合计的逻辑如果为BigDecimal则作为合计字段
			if (propertyType.isAssignableFrom(BigDecimal.class)) {
				isamount = true;
			}
		}

//		调整字段属性
		if (getModel().getValue(ORGDESC) != null && StringUtil.equals((String) getModel().getValue(ORGFIELD), fieldname)) {
			orgstate = true;
		}
		if (getModel().getValue(DATEDESC) != null && StringUtil.equals((String) getModel().getValue(DATEFIELD), fieldname)) {
			datestate = true;
		}
		if (getModel().getValue(YEARDESC) != null && StringUtil.equals((String) getModel().getValue(YEARFIELD), fieldname)) {
			yearstate = true;
		}
		if (getModel().getValue(MONTHDESC) != null && StringUtil.equals((String) getModel().getValue(MONTHFIELD), fieldname)) {
			monthstate = true;
		}
		Map<String,Boolean> booleanMap = new HashMap<>();
		booleanMap.put("isamount",isamount);
		booleanMap.put("orgstate",orgstate);
		booleanMap.put("datestate",datestate);
		booleanMap.put("yearstate",yearstate);
		booleanMap.put("monthstate",monthstate);
		// Fields already in the grid are left untouched, so repeated generation does not duplicate
		// rows.
		if (null == map.get(getkey(key, fieldname))) {
			setValue(key, fieldname, descrice, bizsubname, booleanMap);
		}
	}

	/**
	 * Voucher entries ("entries") expand account only when the main code is gl_voucher. Any other
	 * entity uses entity2FieldsExpand.
	 */
	private boolean needExpand(String key, String fieldname, String cacheKey) {
		if ("entries".equals(key)) {
			// cacheKey is MAIN_KEY as read at the start of entry(), which itemClick sets to the
			// current main entity before generating.
			return  "gl_voucher".equals(cacheKey) && "account".equals(fieldname);
		} else {
			Set<String> fields = entity2FieldsExpand.get(key);
			return null != fields && fields.contains(fieldname);
		}
	}

	/**
	 * Appends one row with state "1" and the filter switch off ("0"); an amount row also gets the
	 * default access logic "bqhj".
	 */
	private void setValue(String entityname, String fieldname, String descrice, String subname, Map<String,Boolean> booleanMap) {
		boolean isamount = booleanMap.get("isamount");
		boolean orgstate = booleanMap.get("orgstate");
		boolean datestate = booleanMap.get("datestate");
		boolean yearstate = booleanMap.get("yearstate");
		boolean monthstate = booleanMap.get("monthstate");
		int index = getModel().createNewEntryRow(ENTRY_ENTITY);
		getModel().setValue("fieldsubname", entityname, index);
		getModel().setValue("fieldname", fieldname, index);
		getModel().setValue("descrice", descrice, index);
		getModel().setValue("bizsubname", subname, index);
		getModel().setValue("state", "1", index);
		getModel().setValue("isamount", isamount, index);
		getModel().setValue("orgstate", orgstate, index);
		getModel().setValue("datastate", datestate, index);
		getModel().setValue("yearstate", yearstate, index);
		getModel().setValue("monthstate", monthstate, index);
//	金额字段给默认取数逻辑
		if(isamount){
			getModel().setValue("accesslogic", "bqhj", index);
		}
		getModel().setValue("wherestate", String.valueOf(0), index);
	}

	/**
	 * Same row layout without the org/time flags; amountfield is unboxed by the if test.
	 */
	private void setValue(String entityname, String fieldname, String descrice, String subname, Boolean amountfield) {
		int index = getModel().createNewEntryRow(ENTRY_ENTITY);
		getModel().setValue("fieldsubname", entityname, index);
		getModel().setValue("fieldname", fieldname, index);
		getModel().setValue("descrice", descrice, index);
		getModel().setValue("bizsubname", subname, index);
		getModel().setValue("state", "1", index);
		getModel().setValue("isamount", amountfield, index);
//	金额字段给默认取数逻辑
		if(amountfield){
			getModel().setValue("accesslogic", "bqhj", index);
		}
		getModel().setValue("wherestate", String.valueOf(0), index);
	}

	/**
	 * If two rows share a key, the later row is the one kept in the map.
	 */
	private Map<String, DynamicObject> getEntryList() {
		DynamicObjectCollection ds = getModel().getEntryEntity(ENTRY_ENTITY);
		Map<String, DynamicObject> map = new HashMap<>();
		for (DynamicObject d : ds) {
			map.put(getkey(d.getString("fieldsubname"), d.getString("fieldname")), d);
		}
		return map;
	}

	/**
	 * Example: "bd_accountview" and "account.number" give "bd_accountview_account.number".
	 */
	private String getkey(String fieldsubname, String fieldname) {
		return fieldsubname + "_" + fieldname;
	}

	/**
	 * Shows an OK/Cancel box with custom labels and the HAS_SUBTIPS list as detail; the BAR_SAVE
	 * callback id sends the answer to confirmCallBack.
	 */
	private void showConfirmTips() {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BAR_SAVE, this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","DataSourceEditPlugin_13", "taxc-tctb-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","DataSourceEditPlugin_14", "taxc-tctb-formplugin", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String tipInfo = getPageCache().get(HAS_SUBTIPS);
		String msg = ResManager.loadKDString("存在关联表单未选择，确定不关联吗？","DataSourceEditPlugin_15", "taxc-tctb-formplugin", new Object[0]);
		getView().showConfirm(msg, tipInfo, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
	}

	/**
	 * An org row is required, then either a date row or both a year and a month row. Example: year
	 * only passes the second test, fails the third (no date, no month) and returns the month
	 * message. An empty string means valid.
	 */
	private String checkFieldValidity() {
		DynamicObjectCollection ds = getModel().getEntryEntity(ENTRY_ENTITY);
		boolean orgStatus = false;
		boolean timeStatus = false;
		boolean yearStatus = false;	
		boolean monthStatus = false;
		for (DynamicObject d : ds) {
			if (d.getBoolean("orgstate")) {
				orgStatus = true;
			}
			if (d.getBoolean("datastate")) {
				timeStatus = true;
			}
			if (d.getBoolean("yearstate")) {
				yearStatus = true;
			}
			if (d.getBoolean("monthstate")) {
				monthStatus = true;
			}
		}
		if (!orgStatus) {
			return ResManager.loadKDString("请先录入“组织字段”。","DataSourceEditPlugin_16", "taxc-tctb-formplugin", new Object[0]);
		}
		if(!timeStatus && !yearStatus && !monthStatus){
			return ResManager.loadKDString("请先录入“时间字段”或“年份字段”、“月份字段”。","DataSourceEditPlugin_17", "taxc-tctb-formplugin", new Object[0]);
		}

		if(!timeStatus && !yearStatus){
			return ResManager.loadKDString("请先录入“年份字段”。","DataSourceEditPlugin_18", "taxc-tctb-formplugin", new Object[0]);
		}
		if(!timeStatus && !monthStatus){
			return ResManager.loadKDString("请先录入“月份字段”。","DataSourceEditPlugin_19", "taxc-tctb-formplugin", new Object[0]);
		}
		return "";
	}

	/**
	 * Each missing item is appended with a trailing separator; the last character is cut before
	 * the message is built, and null is returned when nothing is missing.
	 */
	private String checkFieldIntegrity() {
		StringBuilder tipInfo = new StringBuilder();
		String name = getModel().getValue("bizname").toString();
		if (StringUtils.isEmpty(name)) {
			tipInfo.append(String.format(ResManager.loadKDString("%1$s业务名称、","DataSourceEditPlugin_20", "taxc-tctb-formplugin", new Object[0]), ""));
		}
		String entityName = (String) getModel().getValue(ENTITY_NAME);
		if (StringUtils.isEmpty(entityName)) {
			tipInfo.append(String.format(ResManager.loadKDString("%1$s表单、","DataSourceEditPlugin_21", "taxc-tctb-formplugin", new Object[0]), ""));
		}

		//计算项、抽取项、外部数据源不需要适用取数规则
		String groupNumber = ((DynamicObject)getModel().getValue("group")).getString("number");
		// The same three group numbers as in afterBindData are exempt from the peek-rule
		// requirement.
		if(!"ds_yscj".equalsIgnoreCase(groupNumber) && !"ds_tjsjqs".equalsIgnoreCase(groupNumber) && !"ds_jtsjqs".equalsIgnoreCase(groupNumber)){
			DynamicObjectCollection peekRules = (DynamicObjectCollection) getModel().getValue(PEEK_RULE);
			if (EmptyCheckUtils.isEmpty(peekRules)) {
				tipInfo.append(String.format(ResManager.loadKDString("%1$s适用取数规则、","DataSourceEditPlugin_22", "taxc-tctb-formplugin", new Object[0]), ""));
			}
		}

		if (tipInfo.length() > 0) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append(ResManager.loadKDString("有内容未按要求填写：","DataSourceEditPlugin_23", "taxc-tctb-formplugin", new Object[0]));
			errorMsg.append(tipInfo.substring(0, tipInfo.length() - 1));
			return errorMsg.toString();
		}
		return null;
	}

	/**
	 * The multi-select access map is mirrored into ACCESSMAP: the first selected primary key is
	 * stored, an empty selection clears it, and the change then resets the row's filter switch in
	 * propertyChanged.
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		String actionKey = "";
		if (evt.getSource() instanceof MulBasedataEdit) {
			actionKey = ((MulBasedataEdit)evt.getSource()).getKey();
		}
		if (StringUtil.equalsIgnoreCase(actionKey, ACCESSMAPMULT)) {
			ListSelectedRowCollection selects = evt.getListSelectedRowCollection();
			if (selects.size() > 0) {
				getModel().setValue(ACCESSMAP, selects.get(0).getPrimaryKeyValue());
			}else{
				getModel().setValue(ACCESSMAP,null);
			}
		}
	}
	/**
	 * 判断属性是否有映射数据库字段
	 * @param property
	 * @return
	 */
	private boolean checkPropertyWithDbField(IDataEntityProperty property){
		// An empty alias means the property maps to no database column.
		if(StringUtil.isEmpty(property.getAlias())){
			return false;
		}
		return true;
	}
}
