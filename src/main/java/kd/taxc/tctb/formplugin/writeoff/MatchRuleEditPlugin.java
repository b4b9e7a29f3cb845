/*
 * Drives the edit form of a write-off match rule: a header write-off category, a
 * "matchrelateentry" grid of source and target bill types, and under each row a
 * "matchcditsubentry" grid of paired field names and keys. Bill-type lookups are limited to the
 * enabled bills listed in the chosen category. Clicking a field-name cell opens a column-tree
 * picker, whose reply comes back through closedCallBack under the clicked key. Switching to a
 * category with a different bill set stores the old primary key in the page cache and asks for
 * confirmation; confirmCallBack then either wipes the description and entries or puts the old
 * category back. Changing a bill type blanks the dependent field names and drops sub-rows left
 * empty on both sides.
 */
package kd.taxc.tctb.formplugin.writeoff;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.helper.PageShowHelper;
import kd.taxc.common.strategy.IColsSelectStrategy;
import kd.taxc.common.strategy.SimpleStrategy;
import kd.taxc.common.util.ColsTreeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Registers itself as the F7 listener of both bill-type fields, so one beforeF7Select filters both
 * lookups.
 */
public class MatchRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	/**
	 * Header field key that confirmWriteoffTypeCB clears once the user accepts a category switch.
	 */
	public static final String DESCRIPTION = "description";
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // 为字段注册单击事件
		this.addClickListeners(new String[] { "srcbillfieldname", "targetbillfieldname" });
		
		// Both controls are cast to BasedataEdit and get this plugin as listener, so proName in
		// beforeF7Select tells them apart.
		BasedataEdit srcbilltype = this.getControl("srcbilltype");
		srcbilltype.addBeforeF7SelectListener(this);
		BasedataEdit targetbilltype = this.getControl("targetbilltype");
		targetbilltype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Run after both create and load so preset records are locked either way; it only ever
        // disables the buttons and never enables them.
        initEntryOpBtnEnable();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initEntryOpBtnEnable();
    }
    
    private void initEntryOpBtnEnable() {
        boolean isPreSet = (boolean) this.getModel().getValue("ispreset");
        if (isPreSet) {
            // 预置数据默认不可操作分录
            setEntryOpBtnEnable(false);
        }
    }
    
    /**
     * 设置工具栏中操作分录的按钮是否可用
     *
     * @param isEnable
     *            true-可用，false-不可用
     */
    private void setEntryOpBtnEnable(boolean isEnable) {
        IFormView view = this.getView();
        // Disables add and delete on both grids; newentry_a is the key beforeDoOperation treats as
        // the sub-entry add.
        view.setEnable(isEnable, "newentry", "deleteentry", "newentry_a", "deleteentry_a");
    }
    
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String proName = e.getProperty().getName();
		// Only the first change in the set is handled. For bill types the row index is a
		// matchrelateentry row; for field names it is a sub-row, and the parent row comes from
		// getParentRowIndex.
		ChangeData changeSet = e.getChangeSet()[0];
		Object oldValue = changeSet.getOldValue();
		Object newValue = changeSet.getNewValue();
		int rowIndex = changeSet.getRowIndex();
		IDataModel model = this.getModel();
		if ("writeofftype".equals(proName)) {
			writeoffTypeChanged(oldValue, newValue);
		} else if ("srcbilltype".equals(proName)) {
			srcBillTypeChanged(model, (DynamicObject)oldValue, rowIndex);
		}
		// A new if-chain starts here, but proName can match only one key, so each event reaches at
		// most one handler.
		if ("targetbilltype".equals(proName)) {
			targetBillTypeChanged(model, (DynamicObject)oldValue, (DynamicObject)changeSet.getNewValue(), rowIndex);
		} else if ("srcbillfieldname".equals(proName)) {
			billFieldNameChanged("srcbillfieldname", changeSet);
		} else if ("targetbillfieldname".equals(proName)) {
			billFieldNameChanged("targetbillfieldname", changeSet);
		}
	}

	/**
	 * Blanks the source field name and comparison on every sub-row under parent row index, then
	 * removes the sub-rows whose target name and key are both empty. Example: with three sub-rows
	 * and targets set only on rows 0 and 2, row 1 is removed and two rows remain, each with an
	 * empty source side.
	 */
	private void srcBillTypeChanged(IDataModel model, DynamicObject oldValue, int index) {
		DynamicObject entryRowEntity = model.getEntryRowEntity("matchrelateentry", index);
		DynamicObjectCollection subEntry = entryRowEntity.getDynamicObjectCollection("matchcditsubentry");
		int subRowCount = subEntry.size();
		if (subRowCount == 0) {
			return;
		}
		Object value = this.getModel().getValue("matchcditsubentry", index);
		if (value == null) {
			return;
		}
		for (int i = 0; i < subRowCount; i++) {
			// Arguments are value, sub-row, parent row. No beginInit wraps this call, so the
			// change reaches propertyChanged and billFieldNameChanged also clears srcbillfieldkey.
			model.setValue("srcbillfieldname", "", i, index);
			model.setValue("comparison", "", i, index);
		}
		//清除所有无效行
		Iterator<DynamicObject> iterator = subEntry.iterator();
		// Removing through the iterator edits the data collection directly without breaking the
		// loop; the grid is not told, so updateView follows.
		while (iterator.hasNext()) {
			DynamicObject matchSubEntry = iterator.next();
			String targetFieldName = matchSubEntry.getString("targetbillfieldname");
			String targetFieldKey = matchSubEntry.getString("targetbillfieldkey");
			if (StringUtils.isEmpty(targetFieldName) && StringUtils.isEmpty(targetFieldKey)) {
				iterator.remove();
			}
		}
		this.getView().updateView("matchcditsubentry");
	}

	/**
	 * Keeps name and key paired: a non-empty name returns at once, because closedCallBack sets
	 * both together, while an empty or null name nulls the matching key on the same sub-row and
	 * parent row.
	 */
	private void billFieldNameChanged(String billNameKey, ChangeData changeSet) {
		int rowIndex = changeSet.getRowIndex();
		String value = (String) getModel().getValue(billNameKey, rowIndex, changeSet.getParentRowIndex());
		if (StringUtils.isNotEmpty(value)) {
			return;
		}
		if ("srcbillfieldname".equals(billNameKey)) {
			getModel().setValue("srcbillfieldkey", null, rowIndex, changeSet.getParentRowIndex());
		} else {
			getModel().setValue("targetbillfieldkey", null, rowIndex, changeSet.getParentRowIndex());
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String proName = e.getProperty().getName();
		// The filter keeps only bills whose id is among the wfbilltype ids of the category's
		// wfbillentry rows and whose enable flag is "1".
		if ("srcbilltype".equals(proName) || "targetbilltype".equals(proName)) {
			IDataModel model = this.getModel();
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			DynamicObject writeofftype = (DynamicObject)model.getValue("writeofftype");
			// Without a category there is no list to filter by, so the lookup is cancelled with a
			// tip.
			if (writeofftype == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核销类别。", "MatchRuleEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
				e.setCancel(true);
			} else {
				DynamicObjectCollection wfbillentry = writeofftype.getDynamicObjectCollection("wfbillentry");
				List<Object> ids = wfbillentry.stream()
						.map(m -> m.get("wfbilltype.id")).collect(Collectors.toList());
				QFilter qFilter = new QFilter("id", "in", ids);
				qFilter.and("enable", "=", "1");
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		}
	}
    
	@Override
	public void click(EventObject evt) {
		// Keys are compared ignoring case here, while openWfFieldName and closedCallBack compare
		// them exactly.
		String key = ((Control) evt.getSource()).getKey();
		if ("srcbillfieldname".equalsIgnoreCase(key) || "targetbillfieldname".equalsIgnoreCase(key)) {
			openWfFieldName(key);
		}
	}

	/**
	 * 打开列表树页面
	 */
	private void openWfFieldName(String key) {
		// A match row must be current, because its source or target bill decides which columns the
		// tree lists; if that bill is empty the method returns without any message. The key
		// becomes the callback action id, so closedCallBack knows which side to fill.
		int entryCurrRow = this.getModel().getEntryCurrentRowIndex("matchrelateentry");
		if (entryCurrRow == -1) {
			String cancelMessage = ResManager.loadKDString("请先选中匹配关系。", "MatchRuleEditPlugin_1", "taxc-tctb-formplugin", new Object[0]);
			this.getView().showErrorNotification(cancelMessage);
			return;
		}
		String billtype = "srcbillfieldname".equals(key) ? "srcbilltype" : "targetbilltype";
		DynamicObject wfBill = (DynamicObject) this.getModel().getValue(billtype, entryCurrRow);
		if (wfBill != null) {
			String caption = String.format(ResManager.loadKDString("选择“%s”字段", "MatchRuleEditPlugin_2", "taxc-tctb-formplugin", new Object[0]), wfBill.getString("wfbill.name"));
			IColsSelectStrategy strategy = new SimpleStrategy();
			PageShowHelper.showColsTreePage(this.getView(), wfBill.getString("wfbill.number"), strategy, new CloseCallBack(this, key), caption);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		// Only the first returned node is used: its text becomes the field name and its id the
		// field key, both written to the current sub-row.
		if ("srcbillfieldname".equals(e.getActionId())) {
			int fieldSubEntryIndex = model.getEntryCurrentRowIndex("matchcditsubentry");
			JSONArray fieldSubEntryData = ColsTreeUtil.parseReturnData(e);
			if (fieldSubEntryData == null || fieldSubEntryData.isEmpty()) {
				return;
			}
			// beginInit holds back change events, so billFieldNameChanged does not run for these
			// writes; updateView then shows the new values in the grid.
			model.beginInit();
			JSONObject info = fieldSubEntryData.getJSONObject(0);
			model.setValue("srcbillfieldname", info.getString("text"), fieldSubEntryIndex);
			model.setValue("srcbillfieldkey", info.getString("id"), fieldSubEntryIndex);
			model.endInit();
			this.getView().updateView("matchcditsubentry");
		} else if ("targetbillfieldname".equals(e.getActionId())) {
			int fieldSubEntryIndex = model.getEntryCurrentRowIndex("matchcditsubentry");
			JSONArray fieldSubEntryData = ColsTreeUtil.parseReturnData(e);
			if (fieldSubEntryData == null || fieldSubEntryData.isEmpty()) {
				return;
			}
			model.beginInit();
			JSONObject info = fieldSubEntryData.getJSONObject(0);
			model.setValue("targetbillfieldname", info.getString("text"), fieldSubEntryIndex);
			model.setValue("targetbillfieldkey", info.getString("id"), fieldSubEntryIndex);
			model.endInit();
			this.getView().updateView("matchcditsubentry");
		} 
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent msgBoxClosedEvent) {
		super.confirmCallBack(msgBoxClosedEvent);
		String callBackId = msgBoxClosedEvent.getCallBackId();
		MessageBoxResult result = msgBoxClosedEvent.getResult();
		// 重置所有业务数据
		if ("MatchRuleConst_writeofftypeconfirmCB".equals(callBackId)) {
			confirmWriteoffTypeCB(result);
		}
	}
	
	/**
	 * On Yes, the description and every match row, with the sub-rows under them, are deleted. Any
	 * other answer writes back the primary key cached by writeoffTypeChanged, inside beginInit so
	 * the restore does not fire writeoffTypeChanged and prompt again.
	 */
	private void confirmWriteoffTypeCB(MessageBoxResult result) {
		if (result.equals(MessageBoxResult.Yes)) {
			this.getModel().setValue(DESCRIPTION, null);
			this.getView().updateView(DESCRIPTION);
			this.getModel().deleteEntryData("matchrelateentry");
		} else {
			String oldValue = this.getPageCache().get("MatchRuleConst_writeofftypeconfirmCB");
			this.getModel().beginInit();
			this.getModel().setValue("writeofftype", oldValue);
			this.getView().updateView("writeofftype");
			this.getModel().endInit();
		}
	}
	
	/**
	 * A first selection (old value null) needs no prompt. Two categories with the same bill set
	 * also keep the entries silently. Any other change, including clearing the field, caches the
	 * old key and asks first.
	 */
	private void writeoffTypeChanged(Object oldValue, Object newValue) {
		if (oldValue != null) {
			if (newValue != null) {
				boolean wfBillIsSame = judgeWfBillIsSame((DynamicObject) oldValue, (DynamicObject) newValue);
				if (wfBillIsSame) {
					return;
				}
			}
			// The page cache stores strings, so the Long key is saved in text form and read back
			// in confirmWriteoffTypeCB.
			Long pkValue = (Long) ((DynamicObject) oldValue).getPkValue();
			IPageCache pagecache = this.getPageCache();
			pagecache.put("MatchRuleConst_writeofftypeconfirmCB", String.valueOf(pkValue));
			String confirmMessage = ResManager.loadKDString("核销类别切换将清除页面已维护分录的所有信息，确认是否继续操作？",
					"MatchRuleEditPlugin_3", "taxc-tctb-formplugin", new Object[0]);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
					"MatchRuleConst_writeofftypeconfirmCB", this);
			this.getView().showConfirm(confirmMessage, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					confirmCallBacks, null, "");
		}
	}
	

	/**
	 * Order does not count. Lists of different size differ; otherwise retainAll trims the new list
	 * to bills that also appear in the old one and the sizes are compared. Example: new [A,C], old
	 * [A,B] leaves [A], and 1 ≠ 2 gives false. retainAll only alters the new list, which
	 * getWfTypeBillList has just built.
	 */
	public static boolean judgeWfBillIsSame(DynamicObject oldValue, DynamicObject newValue) {
		List<String> newWfBills = getWfTypeBillList(newValue);
		List<String> oldWfBills = getWfTypeBillList(oldValue);
		if (newWfBills.size() == oldWfBills.size()) {
			newWfBills.retainAll(oldWfBills);
			return newWfBills.size() == oldWfBills.size();
		}
		return false;
	}

	private static List<String> getWfTypeBillList(DynamicObject wfType) {
		// Builds a new list of bill numbers, one per wfbillentry row and in row order, so callers
		// may change it.
		List<String> wfBills = new ArrayList<>(16);
		DynamicObjectCollection wfBillEntry = wfType.getDynamicObjectCollection("wfbillentry");
		for (DynamicObject entry : wfBillEntry) {
			// A wfbillentry row without wfbilltype counts as a null bill, so getString is not called
			// on null.
			DynamicObject wfBillType = entry.getDynamicObject("wfbilltype");
			String wfbill = wfBillType == null ? null : wfBillType.getString("number");
			wfBills.add(wfbill);
		}
		return wfBills;
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ("newentry_a".equalsIgnoreCase(operateKey)) {
			// 子单据体新增配置前,校验是否选择源单模板
			checkBeforeNewSubE(args, model, view);
		} else if ("setadvancedconf".equals(operateKey)) {
			// 打开子单据体高级配置
			operateAdvanceConfig();
		}

	}

	/**
	 * Only the source bill of the current match row is required. The dialog opens modal and gets
	 * the current sub-row's mulgroupfieldkey and mulgroupfieldname, the source bill number and
	 * that sub-row index as focusRow.
	 */
	public void operateAdvanceConfig() {
		int subEntryIndex = this.getModel().getEntryCurrentRowIndex("matchcditsubentry");
		int entryIndex = this.getModel().getEntryCurrentRowIndex("matchrelateentry");
		DynamicObject wfBill = (DynamicObject) this.getModel().getValue("srcbilltype", entryIndex);
		if (wfBill == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据。", "MatchRuleEditPlugin_4", "taxc-tctb-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("tctb_wf_advancedconf");
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formshowParameter.getCustomParams()
				.put("mulgroupfieldkey", (String) this.getModel().getValue("mulgroupfieldkey", subEntryIndex));
		formshowParameter.getCustomParams()
				.put("mulgroupfieldname", (String) this.getModel().getValue("mulgroupfieldname", subEntryIndex));
		String wfbill = wfBill.getString("wfbill.number");
		formshowParameter.getCustomParams().put("wfbill", wfbill);
		formshowParameter.getCustomParams().put("focusRow", subEntryIndex);
		CloseCallBack closeCallBack = new CloseCallBack(this, "setadvancedconf");
		formshowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formshowParameter);
	}

	/**
	 * The parent row comes from the grid's focus row, not the model's current row. A new sub-row
	 * is allowed only when that row has both bills; each missing combination shows its own tip and
	 * cancels.
	 */
	private void checkBeforeNewSubE(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
		EntryGrid matchRelateGrid = this.getControl("matchrelateentry");
		int pFocusIndex = matchRelateGrid.getEntryState().getFocusRow();
		Object srcBillType = model.getValue("srcbilltype", pFocusIndex);
		Object targetBillType = model.getValue("targetbilltype", pFocusIndex);
		if (srcBillType == null && targetBillType != null) {
			view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据。", "MatchRuleEditPlugin_4", "taxc-tctb-formplugin", new Object[0]));
			args.setCancel(true);
		} else if (srcBillType == null && targetBillType == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据和目标单据。", "MatchRuleEditPlugin_5", "taxc-tctb-formplugin", new Object[0]));
			args.setCancel(true);
		} else if (srcBillType != null && targetBillType == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的目标单据。", "MatchRuleEditPlugin_6", "taxc-tctb-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	private void targetBillTypeChanged(IDataModel model, DynamicObject oldValue, DynamicObject newValue, int index) {
		// The loop bound is the sub-row count that getEntryRowCount gives for "matchcditsubentry",
		// while each setValue is addressed to parent row index.
		int subRowCount = model.getEntryRowCount("matchcditsubentry");
		if (subRowCount == 0) {
			return;
		}
		for (int i = 0; i < subRowCount; i++) {
			// A sub-row keyed "id,entryid" keeps its key and only gets a new label for the new
			// bill. Any other sub-row has its target name blanked, and through
			// billFieldNameChanged its key too.
			if ("id,entryid".equals(this.getModel().getValue("targetbillfieldkey", i, index))) {
				// 成本记录单据的单据id和分录id字段显示为业务单据id和业务单据分录id
				if (newValue != null && "cal_costrecord_subentity".equals(newValue.getString("wfbill.number"))) {
					this.getModel().setValue("targetbillfieldname", bizIdAndBizEntryId(), i, index);
				} else {
					this.getModel().setValue("targetbillfieldname", idAndEntryId(), i, index);
				}				
			} else {
				this.getModel().setValue("targetbillfieldname", "", i, index);
			}
		}
		// Mirrors srcBillTypeChanged, but here the rows removed are those whose source name and
		// key are both empty. The comparison column is left as it was.
		DynamicObjectCollection subEntry = model.getEntryRowEntity("matchrelateentry", index)
				.getDynamicObjectCollection("matchcditsubentry");
		//清除所有无效行
		Iterator<DynamicObject> iterator = subEntry.iterator();
		while (iterator.hasNext()) {
			DynamicObject matchSubEntry = iterator.next();
			String srcFieldName = matchSubEntry.getString("srcbillfieldname");
			String srcFieldKey = matchSubEntry.getString("srcbillfieldkey");
			if (StringUtils.isEmpty(srcFieldName) && StringUtils.isEmpty(srcFieldKey)) {
				iterator.remove();
			}
		}
		this.getView().updateView("matchcditsubentry");
	}
	
	/**
	 * Label for the "id,entryid" key when the target bill is cal_costrecord_subentity.
	 */
	public static String bizIdAndBizEntryId() {
		return ResManager.loadKDString("业务单据id，业务单据分录id", "MatchRuleEditPlugin_7", "taxc-tctb-formplugin", new Object[0]);
	}

	/**
	 * Label for the "id,entryid" key on any other target bill.
	 */
	public static String idAndEntryId() {
		return ResManager.loadKDString("单据id，分录id", "MatchRuleEditPlugin_8", "taxc-tctb-formplugin", new Object[0]);
	}
}
