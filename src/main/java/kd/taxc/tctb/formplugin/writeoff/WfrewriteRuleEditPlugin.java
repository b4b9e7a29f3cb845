/*
 * Backs the edit page of a write-off rewrite rule, with a header write-off type, an entry
 * "rewritebillentity" and its sub-entry "subentryentity". Changes, clicks and operations on those
 * fields keep each entry row's bill and its sub rows consistent. Clicking a field or formula cell
 * opens a column-tree picker or the botp_formula editor, with a close callback whose action id is
 * the field key; closedCallBack then writes the result into the current row. Changing the
 * write-off type asks for confirmation, keeping the old primary key in the page cache so
 * confirmCallBack can clear the entries or put the old type back. The F7 lists for wfbilltype and
 * wfbill are filtered by the chosen write-off type.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.common.helper.PageShowHelper;
import kd.taxc.common.strategy.IColsSelectStrategy;
import kd.taxc.common.strategy.SimpleStrategy;
import kd.taxc.common.strategy.TypeSelectStategy;
import kd.taxc.common.util.ColsTreeUtil;

/**
 * @Description 核销规则编辑页面
 */
public class WfrewriteRuleEditPlugin extends AbstractFormPlugin implements RowClickEventListener, IBillPlugin, BeforeF7SelectListener {

	
	@Override
	/**注册监听**/
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("advcontoolbarap1","advcontoolbarap3");
		Toolbar toolbar1 = this.getControl("advcontoolbarap3");
		toolbar1.addItemClickListener(this);
		// click() only dispatches rewtfield, wffield and calformula; the other registered keys
		// reach its switch with no matching case.
		this.addClickListeners("rewtfield","wffield","calformula","rewtfieldname","wfbillfieldname");
		EntryGrid wfEntryGrid = this.getControl("rewritebillentity");
		wfEntryGrid.addRowClickListener(this);
		BasedataEdit wfBillTypeBase = this.getControl("wfbilltype");
		// Lets beforeF7Select narrow the wfbilltype list to the bills of the current write-off
		// type.
		wfBillTypeBase.addBeforeF7SelectListener(this);
	}
	/**F7弹框前事件**/
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		QFilter filter = this.buildF7SelectFilter(beforeF7SelectEvent.getProperty().getName(),beforeF7SelectEvent);
        // A null filter means the F7 list opens unfiltered.
        if (filter != null) {
        	ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        	showParameter.getListFilterParameter().setFilter(filter);
        }
	}
	/**值被修改事件**/
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		// Only the first change in the set is read, so its row index decides which entry row the
		// handlers update.
		ChangeData changeSet = e.getChangeSet()[0];
		Object oldValue = changeSet.getOldValue();
		Object newValue = changeSet.getNewValue();
		int rowIndex = changeSet.getRowIndex();
		switch(proName) {
			//核销类型
			case "writeofftype":writeoffTypeChanged(oldValue,newValue);break;
			//核销单据分录
			case "wfbilltype":wfBillTypeChanged(rowIndex);break;
			//被反写单据字段
			case "rewtfield":
			// Both keys share one handler, which clears the paired id field when the text is
			// emptied.
			case "wffield":billFieldChanged(proName,rowIndex);
		}
	}
	/**点击事件**/
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch(key) {
			//核销标识字段
			case "rewtfield":clickFieldName(evt); break;
			//写入标识字段
			case "wffield":clickWriteoffField(evt); break;
			//字段反写公式
			case "calformula":clickFormula(evt); break;
		}
		
	}
	/**公式设置**/
	private void clickFormula(EventObject evt) {
		// Throws when no write-off type is chosen; if the type has no targetobj, nothing opens and
		// no message is shown.
		DynamicObject writeoffType = this.getModel().getDataEntity().getDynamicObject("writeofftype");
		if(writeoffType == null)
			throw new KDBizException(ResManager.loadKDString("请先录入核销类别。","WfrewriteRuleEditPlugin_0","taxc-tctb-formplugin",new Object[0]));
		DynamicObject recordBill = writeoffType.getDynamicObject("targetobj");
		if(recordBill != null)
			this.showSelectFieldForm(recordBill.getString("number"),"calformula");
	}
	/**写入标识字段**/
	private void clickWriteoffField(EventObject evt) {
		DynamicObject writeoffType = this.getModel().getDataEntity().getDynamicObject("writeofftype");
		if(writeoffType == null)
			throw new KDBizException(ResManager.loadKDString("请先录入核销类别。","WfrewriteRuleEditPlugin_0","taxc-tctb-formplugin",new Object[0]));

		// The picker lists fields of the type's target object, not of the row's own bill.
		DynamicObject recordBill = writeoffType.getDynamicObject("targetobj");
		if(recordBill != null)
			this.openWfFieldName("wffield",recordBill.getString("number"));
	}
    /**
     * 操作执行前事件
     */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate)args.getSource()).getOperateKey();
		switch(key) {
			// Adding a sub-entry row is cancelled unless the current rewrite-bill row already has
			// a wfbill, because new sub rows copy that bill.
			case "newentry1":{
				IDataModel model = this.getModel();
				//上级分录序号
				int parentindex = model.getEntryCurrentRowIndex("rewritebillentity");
				//上级分录（核销单据分录）
				Object alias = model.getValue("wfbill",parentindex);
				if(alias == null) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择反写单据分录中核销单据标识字段。","WfrewriteRuleEditPlugin_1","taxc-tctb-formplugin",new Object[0]));
				}
			}
		}
	}
	/**分录行增加事件**/
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		// Only rows added to the sub-entry need the parent bill filled in.
		if("subentryentity".equals(entryName))
			this.formulAddRowDeal(e);
	}
	/**新增行处理**/
	private void formulAddRowDeal(AfterAddRowEventArgs e) {
		//表体被反写单据分录
		int entryRowIndex = this.getModel().getEntryCurrentRowIndex("rewritebillentity");
		//行被反写单据
		DynamicObject  reBill = (DynamicObject)this.getModel().getValue("wfbill",entryRowIndex);
		// Without a parent bill, the rows stay added but empty and an error is shown.
		if(reBill == null)
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择当前行核销单据标识。","WfrewriteRuleEditPlugin_2","taxc-tctb-formplugin",new Object[0]));
		else {
			RowDataEntity[] rows = e.getRowDataEntities();
			for(int i=0; i<rows.length;i++) {
				RowDataEntity row = rows[i];
				int rowIndex = row.getRowIndex();
				// Each new sub row gets the parent's bill, so the field picker later knows which
				// bill to read.
				this.getModel().setValue("subrewtbill",reBill,rowIndex);
			}
		}
	}
	/**
	 * 核销类型改变事件
	 */
	private void writeoffTypeChanged(Object oldValue,Object newValue) {
		// A first selection (old value null) never prompts. A swap between two types is silent
		// only when both list the same bills. Clearing the type or moving to a different bill list
		// asks to confirm.
		if(oldValue != null) {
			if(newValue != null) {
				//旧核销类型
				DynamicObject oldWriteoffType = (DynamicObject)oldValue;
				//新核销类型
				DynamicObject newWriteOffType = (DynamicObject)newValue;
				// Example: old bills [A,B] and new bills [B,A] compare equal, so the entries are
				// kept without a prompt.
				boolean wfBillIsSame = judgeWfBillIsSame(oldWriteoffType,newWriteOffType);
				if(wfBillIsSame) {
					return;
				}
			}
			// The old primary key is cached as a string under the callback id so a cancel can
			// restore it.
			Long pkValue = (Long) ((DynamicObject)oldValue).getPkValue();
			IPageCache pagecache = this.getPageCache();
			pagecache.put("MatchRuleConst_writeofftypeconfirmCB", String.valueOf(pkValue));
			String confirmMessage = ResManager.loadKDString("核销类别切换将清除页面已维护分录的所有信息，确认是否继续操作？","WfrewriteRuleEditPlugin_3","taxc-tctb-formplugin",new Object[0]);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("MatchRuleConst_writeofftypeconfirmCB",this);
			// The model already holds the new type here; the dialog result decides whether it
			// stays.
			this.getView().showConfirm(confirmMessage, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null,"");
		}
	}
	/**
	 * 判断旧核销类型和新核销类型的核销单据是否相同
	 */
	public static boolean judgeWfBillIsSame(DynamicObject oldValue,DynamicObject newValue) {
		List<String> newWfBills = getWfTypeBillList(newValue);
		List<String> oldWfBills = getWfTypeBillList(oldValue);
		// Order does not matter. Example: new [A,B] and old [B,C] have equal sizes, but retainAll
		// leaves [B], and 1 is not 2, so false.
		if(newWfBills.size() == oldWfBills.size()) {
			// retainAll changes only the fresh list built by getWfTypeBillList, not either type
			// object.
			newWfBills.retainAll(oldWfBills);
			if(newWfBills.size() == oldWfBills.size()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 获取核销类型所有核销单据列表
	 */
	private static List<String> getWfTypeBillList(DynamicObject wfType){
		List<String> wfBills = new ArrayList<>(16);
		DynamicObjectCollection wfBillEntry = wfType.getDynamicObjectCollection("wfbillentry");
	    Iterator wfBillIter = wfBillEntry.iterator();
	    while(wfBillIter.hasNext()) {
	    	DynamicObject entry = (DynamicObject)wfBillIter.next();
	    	DynamicObject wfBillType = entry.getDynamicObject("wfbilltype");
	    	// An entry with no bill type adds null, so nulls are compared like any other element.
	    	String wfbill = wfBillType == null ? null : wfBillType.getString("number");
	    	wfBills.add(wfbill);
	    }
		return wfBills;
	}
	/**核销单据分录变更事件**/
	private void wfBillTypeChanged(int rowIndex) {
		// The row's wfbill follows the chosen bill type's own wfbill; clearing the type clears
		// wfbill.
		DynamicObject wfbilltype = (DynamicObject)this.getModel().getValue("wfbilltype",rowIndex);
		if(ObjectUtils.isEmpty(wfbilltype)) {
			this.getModel().setValue("wfbill",null,rowIndex);
		}else {
			DynamicObject wfBill = wfbilltype.getDynamicObject("wfbill");
			this.getModel().setValue("wfbill",wfBill,rowIndex);
		}
		//重置子分录已维护数据，并带出当前行反写单据
		initSubEntryRow(rowIndex);
	}
	/**
	 * 初始化反写单据分录
	 */
	private void initSubEntryRow(int rowIndex) {
		IDataModel model = this.getModel();
		//行
		DynamicObject wfbillentry = model.getEntryRowEntity("rewritebillentity", rowIndex);
		//核销单据分录
		DynamicObjectCollection wffieldsubentry = wfbillentry.getDynamicObjectCollection("subentryentity");
		// All existing sub rows are dropped, because their fields and formulas belonged to the
		// previous bill.
		wffieldsubentry.clear();
		
		// One fresh sub row is added, pointing at the row's new bill.
		DynamicObject subwRow = wffieldsubentry.addNew();
		//反写单据
		DynamicObject wfbill = wfbillentry.getDynamicObject("wfbill");
		subwRow.set("subrewtbill",wfbill);
		
		// The collection was changed directly instead of through setValue, so both grids are
		// refreshed explicitly.
		this.getView().updateView("rewritebillentity");
		this.getView().updateView("subentryentity");
	}
	/**
	 * 核销单据字段变化事件
	 */
	private void billFieldChanged(String field,int rowIndex) {
		Object value = this.getModel().getValue(field, rowIndex);
		if("rewtfield".equals(field)) {
			// Clearing the text also clears the id stored by callBackFieldName, so text and id
			// stay in step; non-empty edits are left alone.
			if(value == null || "".equals(value))
				this.getModel().setValue("rewtfieldnum",null,rowIndex);
		}else if("wffield".equals(field)) {
			if(value == null || "".equals(value))
				this.getModel().setValue("wffieldnum",null,rowIndex);
		}
	}
	/**点击核销标识字段**/
	private void clickFieldName(EventObject evt){
		//被反写单据
		DynamicObject targetObj = (DynamicObject)this.getModel().getValue("subrewtbill");
		if(targetObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行反写单据。","WfrewriteRuleEditPlugin_4","taxc-tctb-formplugin",new Object[0]));
		}else {
			this.openWfFieldName("rewtfield",targetObj.getString("number"));
		}
	}
	
	/**
	 * 公共方法：打开字段名称选择界面
	 */
	private void openWfFieldName(String key, String number) {
		int entryCurrRow = getModel().getEntryCurrentRowIndex("rewritebillentity");
		// Nothing opens when the current rewrite-bill row has no wfbill; its name goes into the
		// dialog caption.
		DynamicObject wfBill = (DynamicObject)this.getModel().getValue("wfbill",entryCurrRow);
		if(wfBill != null) {
			String caption = String.format( ResManager.loadKDString("选择“%s”字段","WfrewriteRuleEditPlugin_5","taxc-tctb-formplugin",new Object[0]),wfBill.getString("name"));
			IColsSelectStrategy strategy = null;
			//区分：反写日期为日期类型，其他为文本类型
			if("datefieldname".equals(key)) {
				strategy = new TypeSelectStategy(new DateProp());
			} else {
				strategy = new SimpleStrategy();
			}
			// Using the field key as the callback action id lets closedCallBack tell which field
			// to fill.
			PageShowHelper.showColsTreePage(this.getView(),number,strategy,new CloseCallBack(this,key),caption);
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent msgBoxClosedEvent) {
		super.confirmCallBack(msgBoxClosedEvent);
		String callBackId = msgBoxClosedEvent.getCallBackId();
		MessageBoxResult result = msgBoxClosedEvent.getResult();
		// Only the write-off type confirmation is handled; other callback ids are ignored.
		switch (callBackId){
			case "MatchRuleConst_writeofftypeconfirmCB":
				confirmWriteoffTypeCB(result);
				break;
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String key = e.getActionId();
		Object returnData = e.getReturnData();
		// The field keys come back from the column tree, and calformula from the formula editor.
		switch(key) {
			case "rewtfield":
			case "wffield":
				this.callBackFieldName(e,key);
				break;
			case "calformula":
				this.callBackFormula(returnData);
		}	
	}
	/**字段弹框回调**/
	private void callBackFieldName(ClosedCallBackEvent e,String fieldName) {
		JSONArray data = ColsTreeUtil.parseReturnData(e);
		// A null or empty selection leaves the field and its id unchanged.
		if(data!=null && !data.isEmpty()){
			// Only the first selected node is used: its text fills the field and its id fills the
			// matching num field.
			JSONObject dataJson = JSONObject.parseObject(data.get(0).toString());
			this.getModel().setValue(fieldName, dataJson.get("text"));
			if(fieldName.equals("rewtfield"))
				this.getModel().setValue("rewtfieldnum",dataJson.get("id"));
			else if(fieldName.equals("wffield"))
				this.getModel().setValue("wffieldnum",dataJson.get("id"));
		}
	}
	/**公式编辑器回调**/
	private void callBackFormula(Object returnData) {
		// A null return means the editor was closed without a result, and nothing changes.
		if(returnData != null) {
			String result = returnData.toString();
			CRCondition formula = SerializationUtils.fromJsonString(result, CRCondition.class);
			int row = this.getModel().getEntryCurrentRowIndex("subentryentity");
			if(formula != null) {
				// The raw JSON is kept in calformudesc_tag so showSelectFieldForm can reload it
				// into the editor next time; calformula shows the readable expression.
				this.getModel().setValue("calformudesc_tag", result,row);
				this.getModel().setValue("calformula", formula.getExprDesc(),row);
			}
		}
	}
	/**
	 * 打开公式编辑器（带单据字段树）
	 */
	private void showSelectFieldForm(String entityNumber,String key) {
		// The editor is given the current sub row's saved formula, the entity name and a
		// serialized field tree built from the target entity's metadata.
		int row = this.getModel().getEntryCurrentRowIndex("subentryentity");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
		String formulaJson = (String)this.getModel().getValue("calformudesc_tag",row);
		TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		String fldNodes = SerializationUtils.toJsonString(billTreeNode);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getCustomParams().put("formula",formulaJson);
		showParameter.getCustomParams().put("entitynumber",dataEntityType.getName());
		showParameter.getCustomParams().put("treenodes",fldNodes);
		showParameter.setFormId("botp_formula");
		showParameter.setCloseCallBack(new CloseCallBack(this,key));
		// Opened modal, with the key as action id so closedCallBack routes the result to
		// callBackFormula.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	
	/**构建过滤器**/
	protected QFilter buildF7SelectFilter(String key,BeforeF7SelectEvent e) {
		// wfbilltype is limited to the write-off type's listed bill types, and wfbill to bills
		// whose writeofftypenumber matches the type's number; other properties get no filter.
		switch(e.getProperty().getName()) {
		case "wfbilltype":return getAliasqFilter(e);
		case "wfbill":return getWfBillqFilter();
		}
		return null;
	}
	
	/**获取标识型字段过滤器**/
	private QFilter getAliasqFilter(BeforeF7SelectEvent e) {
		DynamicObject wfType = (DynamicObject)this.getModel().getValue("writeofftype");
		// With no write-off type, the F7 is cancelled and a tip is shown instead.
		if(wfType == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入核销类别。","WfrewriteRuleEditPlugin_0","taxc-tctb-formplugin",new Object[0]));
			e.setCancel(true);
			return null;
		}
		QFilter qFilter = new QFilter("id","=",wfType.getLong("id"));
		// Loads only the type's wfbillentry.wfbilltype from cache, enough to collect the allowed
		// bill type ids.
		DynamicObject wfTypeEntity = BusinessDataServiceHelper.loadSingleFromCache("tctb_wf_type", "wfbillentry.wfbilltype", qFilter.toArray());
		DynamicObjectCollection wfBills = wfTypeEntity.getDynamicObjectCollection("wfbillentry");
		List<Object> ids = new ArrayList<>(16);
		Iterator wfBillIter = wfBills.iterator();
		while(wfBillIter.hasNext()) {
			DynamicObject wfBill = (DynamicObject)wfBillIter.next();
			DynamicObject alias = wfBill.getDynamicObject("wfbilltype");
			// Entries without a bill type add no id to the filter.
			if(ObjectUtils.isEmpty(alias)) {
				continue;
			}
			ids.add(alias.getLong("id"));
		}
		return new QFilter("id","in",ids);
	}
	/**获取反写单据的过滤器**/
	private QFilter getWfBillqFilter() {
		// getValue throws with the field's display name when no write-off type is set, so this F7
		// cannot open unfiltered.
		DynamicObject wfType = (DynamicObject)this.getValue("writeofftype");
		String number = wfType.getString("number");
		return new QFilter("writeofftypenumber","=",number);
	}
	
	/**获取数据值**/
	protected Object getValue(String key) {
		Object value = this.getModel().getValue(key);
		if(value == null)
			this.keyNoValue(key);
		return value;
	}
	/**
	 * 字段未录入时抛出提示
	 */
	private void keyNoValue(String key) {
		MainEntityType entityType = this.getModel().getDataEntityType();
		IDataEntityProperty findProperty = entityType.findProperty(key);
		// The message is built from the field's localized display name.
		throw new KDBizException(String.format(ResManager.loadKDString("请先录入%s。","WfrewriteRuleEditPlugin_6","taxc-tctb-formplugin",new Object[0]),findProperty.getDisplayName().getLocaleValue()));
	}
	/**确认回调**/
	private void confirmWriteoffTypeCB(MessageBoxResult result) {
		// On Yes, the new type stays, and the description and both entries are cleared.
		if(result.equals(MessageBoxResult.Yes)) {
	        getModel().setValue("description", null);
	        this.getView().updateView("description");
			this.getModel().deleteEntryData("rewritebillentity");
			this.getModel().deleteEntryData("subentryentity");
		}else {
			String oldValue = this.getPageCache().get("MatchRuleConst_writeofftypeconfirmCB");
			// The old key is restored between beginInit and endInit so the change does not
			// re-enter propertyChanged and prompt again.
			this.getModel().beginInit();
			this.getModel().setValue("writeofftype", oldValue);
			this.getView().updateView("writeofftype");
			this.getModel().endInit();
		}
	}
}
