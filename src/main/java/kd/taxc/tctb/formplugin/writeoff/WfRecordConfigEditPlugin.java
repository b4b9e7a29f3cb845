/*
 * Edits a write-off record configuration whose "colsmap" entry maps fields of a chosen source bill
 * onto fields of a chosen target entity, each row optionally carrying a formula or condition.
 * Clicks on the three display columns open a field-tree, formula or condition page, each with a
 * CloseCallBack action id; closedCallBack routes that id to a handler that writes the chosen key
 * and display text into the current row. propertyChanged clears dependent columns when a header
 * field or column choice changes, so a row does not keep a source field picked against an earlier
 * bill or target field. afterLoadData rebuilds the language-dependent display columns from the
 * stored keys and then clears the dirty flag.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.common.helper.PageShowHelper;
import kd.taxc.common.strategy.FilterStrategy;
import kd.taxc.common.strategy.IColsSelectStrategy;
import kd.taxc.common.strategy.SimpleStrategy;
import kd.taxc.common.util.ColsTreeUtil;
import kd.taxc.common.util.MultiLangUtils;

/**
 * <p>
 * 核销记录配置
 * </p>
 *
 */
public class WfRecordConfigEditPlugin extends AbstractBasePlugIn {
	/**
	 * Written to only when a stored formula cannot be deserialized during display translation.
	 */
	private static final Log logger = LogFactory.getLog(WfRecordConfigEditPlugin.class);
	/**
	 * Key of the header field holding the target entity; it must be a compile-time constant
	 * because propertyChanged uses it as a switch case label.
	 */
	private final static String TARGETOBJ = "targetobj";

	@Override
	public void registerListener(EventObject e) {
		// The display-column keys registered here are the ones click() dispatches on.
		super.registerListener(e);
		/*
		 * 注册点击事件
		 */
		this.addItemClickListeners("advcontoolbarap");
		this.addClickListeners("targetobjcolno", "sourcebillcolno", "formuladesc");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if (operate.getOperateKey().equals("newentry")) {
			IDataModel model = this.getModel();
			DynamicObject targetObj = (DynamicObject) model.getValue(TARGETOBJ);
			// 判断目标业务实体是否为空
			if (targetObj == null) {
				args.setCancel(true);
				String cancelMessage = ResManager.loadKDString("请先选择“核销记录存储”。", "WfRecordConfigEditPlugin_0", "taxc-tctb-formplugin", new Object[0]);
				this.getView().showErrorNotification(cancelMessage);
			}
		}

	}

	/**
	 * 计算公式多语言转换
	 *
	 * @param e
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		Object sourceBill = model.getValue("sourcebill");
		Object targetObj = model.getValue(TARGETOBJ);
		// The current request language name is the key used to pick translated field names and
		// formula texts.
		String langName = RequestContext.get().getLang().name();
		// A missing bill yields an empty number, which makes the metadata below null so
		// bindColNames skips the source side for every row.
		String sourceBillNumber = (sourceBill instanceof DynamicObject) ? ((DynamicObject) sourceBill).getString("number") : "";
		String targetObjNumber = (targetObj instanceof DynamicObject) ? ((DynamicObject) targetObj).getString("number") : "";
		MainEntityType sourceBillDt = ("".equals(sourceBillNumber)) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
		MainEntityType targetObjDt = ("".equals(targetObjNumber)) ? null : EntityMetadataCache.getDataEntityType(targetObjNumber);

		// Translates every existing row one by one, passing the metadata resolved once above.
		int count = model.getEntryRowCount("colsmap");
		for (int i = 0; i < count; i++) {
			this.bindColNames(i, langName, sourceBillDt, targetObjDt);
		}
		// The setValue calls made by bindColNames would otherwise mark the freshly opened form as
		// modified.
		model.setDataChanged(false);
	}

	/**
	 * 转换多语言下的显示值
	 *
	 * @param index        行索引
	 * @param langName     语言名称
	 * @param sourceBillDt 数据实体
	 * @param targetObjDt  数据实体
	 */
	private void bindColNames(int index, String langName, MainEntityType sourceBillDt, MainEntityType targetObjDt) {
		IDataModel model = this.getModel();
		// 翻译数据
		String sourceValue = String.valueOf(model.getValue("sourcebillcol", index));
		if (sourceBillDt != null && StringUtils.isNotBlank(sourceValue)) {
			// Resolves the stored field key against the entity metadata into its display name for
			// the current language.
			String sourceColName = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, sourceValue);
			model.setValue("sourcebillcolno", sourceColName, index);
		}
		String targetValue = String.valueOf(model.getValue("targetobjcol", index));
		if (targetObjDt != null && StringUtils.isNotBlank(targetValue)) {
			String targetColName = MultiLangUtils.getEntityKeyWithLang(langName, targetObjDt, targetValue);
			model.setValue("targetobjcolno", targetColName, index);
		}
		String formulaExpr = (String) model.getValue("formula_tag", index);
		if (formulaExpr != null && StringUtils.isNotBlank(formulaExpr)) {
			try {
				// formula_tag holds the formula as CRCondition JSON. Display text is chosen in
				// order: translation for the current language, then the raw expression, then the
				// description's locale value; if all are empty, formuladesc is left as it was.
				// Example: no translation for the language and expression "a+b" gives formuladesc
				// "a+b".
				CRCondition formula = SerializationUtils.fromJsonString(formulaExpr, CRCondition.class);
				String transFormulaExpr = (String) formula.getLocaleExprTran().get(langName);
				if (transFormulaExpr == null || StringUtils.isBlank(transFormulaExpr)) {
					String expression = formula.getExpression();
					if (StringUtils.isBlank(expression)) {
						LocaleString description = formula.getDescription();
						if (description != null) {
							model.setValue("formuladesc", description.getLocaleValue(), index);
						}
					} else {
						model.setValue("formuladesc", expression, index);
					}
				} else {
					model.setValue("formuladesc", transFormulaExpr, index);
				}
			} catch (Exception e) {
				// The failure is logged and shown, but the caller's loop still goes on with the
				// remaining rows.
				logger.error("计算公式翻译错误：" + formulaExpr, e);
				this.getView().showErrorNotification("Translate fail:" + formulaExpr);
			}
		}

	}

	public void click(EventObject evt) {

		// Dispatches on the key of the clicked control; keys other than the three registered
		// display columns are ignored.
		switch (((Control) evt.getSource()).getKey()) {
			case "targetobjcolno":
				this.clickTargetObjCol();
				break;
			case "sourcebillcolno":
				this.clickSourceBillCol();
				break;
			case "formuladesc":
				this.clickFormula();
				break;
			default:
				break;
		}
	}

	/**
	 * 目标业务实体名称点击事件
	 */
	private void clickTargetObjCol() {
		DynamicObject targetObj = (DynamicObject) this.getModel().getValue(TARGETOBJ);
		// With no target entity chosen the click does nothing.
		if (targetObj != null) {
			String caption = String.format(ResManager.loadKDString("选择“%s”字段", "WfRecordConfigEditPlugin_1", "taxc-tctb-formplugin", new Object[0]), targetObj.getString("name"));
			// 构造策略
			IColsSelectStrategy fieldStrategy = this.buildTargetObjSelectStrategy();
			this.showColsTreePage(targetObj.getString("number"), fieldStrategy, "targetObjColCB", caption);
		}
	}

	/**
	 * 来源单据字段点击事件
	 */
	private void clickSourceBillCol() {
		IDataModel model = this.getModel();
		DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
		if (sourceBill == null) {
			String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "WfRecordConfigEditPlugin_2", "taxc-tctb-formplugin", new Object[0]);
			this.getView().showTipNotification(message);
			return;
		}
		String sourcebilltype = sourceBill.getString("number");
		DynamicObject targetObj = (DynamicObject) model.getValue(TARGETOBJ);
		String targetObjtype = targetObj.getString("number");
		// Source field picking applies to the entry's current row, whose target field must already
		// be set.
		int index = model.getEntryCurrentRowIndex("colsmap");
		String prop = (String) model.getValue("targetobjcol", index);
		if (StringUtils.isEmpty(prop)) {
			String message = ResManager.loadKDString("当前行目标业务实体名称为空，请先选择目标业务实体名称。", "WfRecordConfigEditPlugin_3", "taxc-tctb-formplugin", new Object[0]);
			this.getView().showTipNotification(message);
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
		// A stored key can be a dotted path such as "entry.amount"; only the last segment,
		// "amount", is looked up on the target entity to build the caption.
		String[] props = prop.split("\\.");
		if (props.length > 1) {
			prop = props[props.length - 1];
		}
		IDataEntityProperty property = dataEntityType.findProperty(prop);
		String caption = String.format(ResManager.loadKDString("选择“%s”字段映射", "WfRecordConfigEditPlugin_4", "taxc-tctb-formplugin", new Object[0]),
				property.getDisplayName().getLocaleValue());
		// 构造策略
		IColsSelectStrategy fieldStrategy = new SimpleStrategy();
		// 显示字段映射页面
		this.showColsTreePage(sourcebilltype, fieldStrategy, "sourceBillColCB", caption);
	}

	private void clickFormula() {
		// selectvalue "2" opens the filter-condition form (callback "conditionCB", with the page
		// cache); any other value opens the formula page ("formulaCB"). The row's existing
		// formula_tag JSON is passed so the page starts from the current formula.
		int row = this.getModel().getEntryCurrentRowIndex("colsmap");
		String selectValue = (String) this.getModel().getValue("selectvalue");
		DynamicObject sourceDyc = (DynamicObject) this.getModel().getValue("sourcebill");
		if (sourceDyc == null) {
			String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "WfRecordConfigEditPlugin_2", "taxc-tctb-formplugin", new Object[0]);
			this.getView().showTipNotification(message);
			return;
		}
		String formulaJson = (String) this.getModel().getValue("formula_tag", row);
		String entityName = sourceDyc.getString("number");
		if ("2".equals(selectValue)) {
			PageShowHelper.showFilterConditionForm(this.getView(), entityName, formulaJson, new CloseCallBack(this, "conditionCB"), this.getPageCache());
		} else {
			PageShowHelper.showFormulaPage(this.getView(), entityName, formulaJson, new CloseCallBack(this, "formulaCB"));
		}

	}

	/**
	 * 弹窗回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The action id is the key given to CloseCallBack when the page was opened.
		switch (e.getActionId()) {
			case "targetObjColCB": // 目标数据字段
				this.targetObjColCloseCallBack(e);
				break;
			case "sourceBillColCB": // 来源单据字段
				this.sourceBillColCloseCallBack(e);
				break;
			case "formulaCB":
				this.callBackFormula(e);
				break;
			case "conditionCB":
				this.callBackCondition(e);
				break;
			default:
				break;
		}
	}

	private void callBackCondition(ClosedCallBackEvent e) {
		// Null return data leaves the row unchanged; otherwise the JSON is kept as-is in
		// formula_tag and the condition's description becomes the current row's display text.
		Object returnData = e.getReturnData();
		if (returnData != null) {
			CRValByConditions formula = SerializationUtils.fromJsonString(returnData.toString(), CRValByConditions.class);
			int row = this.getModel().getEntryCurrentRowIndex("colsmap");
			if (formula != null) {
				this.getModel().setValue("formula_tag", returnData.toString());
				this.getModel().setValue("formuladesc", formula.getDescription(), row);
			}
		}
	}

	private void callBackFormula(ClosedCallBackEvent e) {
		// Same handling as the condition callback, but the JSON is read as a CRCondition and the
		// display text comes from its expression description.
		Object returnData = e.getReturnData();
		if (returnData != null) {
			CRCondition formula = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
			int row = this.getModel().getEntryCurrentRowIndex("colsmap");
			if (formula != null) {
				this.getModel().setValue("formula_tag", returnData.toString());
				this.getModel().setValue("formuladesc", formula.getExprDesc(), row);
			}
		}
	}

	/**
	 * 来源单据字段映射回调
	 *
	 * @param e
	 */
	private void sourceBillColCloseCallBack(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("colsmap");
		// Only the first selected node is used; an empty or null selection changes nothing.
		JSONArray data = ColsTreeUtil.parseReturnData(e);
		if (data != null && !data.isEmpty()) {
			// Writing inside init mode keeps these writes from raising propertyChanged, where the
			// sourcebillcolno handler would clear the key just stored; the explicit updateView
			// then refreshes the grid.
			model.beginInit();
			JSONObject info = data.getJSONObject(0);
			model.setValue("sourcebillcol", info.getString("id"), index);
			model.setValue("sourcebillcolno", info.getString("text"), index);
			model.endInit();
			this.getView().updateView("colsmap");
		}
	}

	/**
	 * 目标业务实体名称回调
	 *
	 * @param e
	 */
	private void targetObjColCloseCallBack(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("colsmap");
		JSONArray data = ColsTreeUtil.parseReturnData(e);
		if (data != null && !data.isEmpty()) {
			model.beginInit();
			JSONObject info = data.getJSONObject(0);
			model.setValue("targetobjcol", info.getString("id"), index);
			model.setValue("targetobjcolno", info.getString("text"), index);
			// A new target field invalidates the row's source mapping, so both source columns are
			// cleared in the same init block.
			model.setValue("sourcebillcol", null, index);
			model.setValue("sourcebillcolno", null, index);
			model.endInit();
			this.getView().updateView("colsmap");
		}
	}

	/**
	 * 显示字段映射列表
	 *
	 * @param entityNumber       主实体标识
	 * @param strategy           选择策略
	 * @param closeCallBackKey   回调key
	 * @param caption            标题
	 */
	private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String closeCallBackKey, String caption) {
		// The callback key given here decides which closedCallBack branch handles the selection.
		PageShowHelper.showColsTreePage(this.getView(), entityNumber, strategy, new CloseCallBack(this, closeCallBackKey), caption);
	}

	/**
	 * 目标业务实体字段选择策略
	 *
	 * @return
	 */
	protected IColsSelectStrategy buildTargetObjSelectStrategy() {
		// Collects the last path segment of each row's target field key; rows "amount" and
		// "entry.tax" yield ["amount", "tax"], and rows with empty keys are skipped. Protected, so
		// a subclass can supply another strategy.
		List<String> existCols = new ArrayList<>(16);
		// 遍历字段映射，已存在的目标业务实体字段作为过滤条件
		for (DynamicObject colMap : this.getModel().getEntryEntity("colsmap")) {
			String targetObjCol = colMap.getString("targetobjcol");
			if (StringUtils.isNotEmpty(targetObjCol)) {
				String[] splitKey = targetObjCol.split("\\.");
				if (splitKey.length > 1) {
					targetObjCol = splitKey[splitKey.length - 1];
				}
				existCols.add(targetObjCol);
			}
		}
		return new FilterStrategy(existCols);
	}

	/**
	 * 属性变化事件
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Routes by changed property name; fields not listed here need no follow-up.
		switch (e.getProperty().getName()) {
			case "sourcebill":
				this.changeSourceBill();
				break;
			case TARGETOBJ:
				this.changeTargetObj(e);
				break;
			case "targetobjcolno":
				this.changeTargetObjColNo(e);
				break;
			case "sourcebillcolno":
				this.changeSourceBillColNo(e);
				break;
			case "selectvalue":
				this.selectValueChanged(e);
				break;
			default:
				break;
		}
	}

	/**
	 * 来源单据变化
	 */
	private void changeSourceBill() {
		IDataModel model = this.getModel();
		// Source keys belong to the previous bill, so every row's source columns are cleared while
		// target columns stay; an empty entry is left alone.
		DynamicObjectCollection colsMap = model.getEntryEntity("colsmap");
		if (!colsMap.isEmpty()) {
			model.beginInit();
			for (int i = 0; i < colsMap.size(); i++) {
				model.setValue("sourcebillcol", null, i);
				model.setValue("sourcebillcolno", null, i);

			}
			model.endInit();
			this.getView().updateView();
		}
	}

	/**
	 * 目标业务实体变化
	 *
	 * @param e
	 */
	private void changeTargetObj(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		// All rows are deleted because their target keys refer to the previous entity; bizapp then
		// follows the new entity's bizappid, and clearing the target leaves bizapp unchanged.
		model.deleteEntryData("colsmap");
		ChangeData[] datas = e.getChangeSet();
		for (ChangeData changeData : datas) {
			DynamicObject newValue = (DynamicObject) changeData.getNewValue();
			if (newValue != null) {
				model.setValue("bizapp", newValue.getDynamicObject("bizappid"));
			}
		}
	}

	/**
	 * 目标业务实体名称变化
	 *
	 * @param e
	 */
	private void changeTargetObjColNo(PropertyChangedArgs e) {
		// When the target display text changes directly, the row's target key and both source
		// columns are cleared for each changed row, so key and text do not disagree; init mode
		// keeps these writes from re-entering propertyChanged.
		this.getModel().beginInit();
		ChangeData[] datas = e.getChangeSet();
		for (ChangeData changeData : datas) {
			int rowIndex = changeData.getRowIndex();
			this.getModel().setValue("sourcebillcol", null, rowIndex);
			this.getModel().setValue("sourcebillcolno", null, rowIndex);
			this.getModel().setValue("targetobjcol", null, rowIndex);
		}
		this.getModel().endInit();
		this.getView().updateView();
	}

	/**
	 * 来源单据字段变化
	 *
	 * @param e
	 */
	private void changeSourceBillColNo(PropertyChangedArgs e) {
		this.getModel().endInit();
		// Only the source key is cleared for each changed row, leaving the newly entered display
		// text in place.
		ChangeData[] datas = e.getChangeSet();
		for (ChangeData changeData : datas) {
			int rowIndex = changeData.getRowIndex();
			this.getModel().setValue("sourcebillcol", null, rowIndex);
		}
		this.getModel().endInit();
		this.getView().updateView();
	}

	private void selectValueChanged(PropertyChangedArgs e) {
		// Switching the value mode clears the source field and all formula columns of each changed
		// row, since they were set up for the other mode.
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			int rowIndex = changeData.getRowIndex();
			this.getModel().setValue("sourcebillcolno", null, rowIndex);
			this.getModel().setValue("sourcebillcol", null, rowIndex);
			this.getModel().setValue("formuladesc", null, rowIndex);
			this.getModel().setValue("formula", null, rowIndex);
			this.getModel().setValue("formula_tag", null, rowIndex);
		}
	}
}
