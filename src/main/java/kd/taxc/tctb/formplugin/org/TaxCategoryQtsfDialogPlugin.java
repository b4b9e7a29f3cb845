/*
 * Backs a dialog that edits a parent form's qtsfentity rows in a local entryentity grid: on
 * creation it copies the parent's rows, and on a successful submit it validates every row, then
 * replaces the parent's rows wholesale and closes. Per-row checks run in a fixed order (date
 * order, collection-rate range, period match, collection-item range, required fields) and stop at
 * the first failure with a notification, leaving the dialog open. Pair checks then reject rows
 * whose check keys match with overlapping dates, or rows of either of two listed rates whose dates
 * overlap but whose tax periods differ. Edits and row deletions set a "taxtypechange" page-cache
 * marker, which submit merges into the parent's cache. Field edits also enforce allowed tax
 * periods and snap dates to month boundaries.
 */
package kd.taxc.tctb.formplugin.org;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.CollectRateEnum;
import kd.taxc.enums.TaxPeriodEnum;
import kd.taxc.tctb.formplugin.util.TaxCategoryCommonUtil;

public class TaxCategoryQtsfDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	/**
	 * Maps entry field keys to the localized labels used to name a missing required field in
	 * afterDoOperation; it is filled once when the class loads.
	 */
	private final static Map<String,String> qtsfFieldInfos = new HashMap<String,String>();
	
	static {
		qtsfFieldInfos.put("collectrate", ResManager.loadKDString("征收品目","TaxCategoryQtsfDialogPlugin_0","taxc-tctb-formplugin"));
		qtsfFieldInfos.put("collectitem", ResManager.loadKDString("征收子目","TaxCategoryQtsfDialogPlugin_11","taxc-tctb-formplugin"));
		qtsfFieldInfos.put("taxperiod", ResManager.loadKDString("缴纳期限","TaxCategoryQtsfDialogPlugin_1","taxc-tctb-formplugin"));
		qtsfFieldInfos.put("amountrate", ResManager.loadKDString("费率","TaxCategoryQtsfDialogPlugin_2","taxc-tctb-formplugin"));//费率
		qtsfFieldInfos.put("effectivestart", ResManager.loadKDString("有效期起","TaxCategoryQtsfDialogPlugin_3","taxc-tctb-formplugin"));//有效起始日期
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Registering here makes beforeF7Select run before the collection-item picker opens; if
		// the control is absent, no picker filter is ever applied.
		BasedataEdit basedataEdit = this.<BasedataEdit>getControl("collectitem");
        if (basedataEdit != null) {
            //基础资料F7前监听器
            basedataEdit.addBeforeF7SelectListener(this);
        }
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Only the exact string "true" hides the four toolbar items; a missing or other value
		// leaves them visible.
		String isForbidden = getView().getFormShowParameter().getCustomParam("isForbidden");
		if(Objects.equals("true", isForbidden)) {
			this.getView().setVisible(Boolean.FALSE,"advconbaritemap2","advconbaritemap3","advconbaritemap","advconbaritemap1");
		}
		// index selects the parent row whose enable flag is mirrored into enablegroup; without it
		// nothing is copied and the grid starts empty.
		Integer index = this.getView().getFormShowParameter().getCustomParam("index");
		if(Objects.nonNull(index)) {
			IDataModel model = this.getView().getParentView().getModel();
			this.getModel().setValue("enablegroup", model.getValue("enable", index));
			// 复制当前分录数据
			DynamicObjectCollection qtsfentityRt = model.getEntryEntity("qtsfentity");
			if(qtsfentityRt.size()>0) {
				// The returned row numbers are used directly as indices into the parent
				// collection, which lines them up only while the local grid starts empty, e.g.
				// three parent rows give rows 0, 1 and 2.
				int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", qtsfentityRt.size());
				for(int row : rows) {
					this.getModel().setValue("collectrate", qtsfentityRt.get(row).get("collectrate"), row);
					this.getModel().setValue("collectsubrate", qtsfentityRt.get(row).get("collectsubrate"), row);
					this.getModel().setValue("taxperiod", qtsfentityRt.get(row).get("taxperiod"), row);
					this.getModel().setValue("amountrate", qtsfentityRt.get(row).get("amountrate"), row);
					this.getModel().setValue("effectivestart", qtsfentityRt.get(row).get("effectivestart"), row);
					this.getModel().setValue("effectiveend", qtsfentityRt.get(row).get("effectiveend"), row);
					this.getModel().setValue("collectitem", qtsfentityRt.get(row).get("collectitem"), row);
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only a successful submit is handled; any other operation or a failed submit leaves the
		// dialog open and the parent untouched.
		if(Objects.equals("submit", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			IDataModel model = this.getView().getParentView().getModel();
			Integer index = this.getView().getFormShowParameter().getCustomParam("index");
			
			// Without an index the parent grid is not touched, but the change marker is still
			// merged and the dialog still closes.
			if(index!=null) {
				DynamicObjectCollection qtsfentityRt = this.getModel().getEntryEntity("entryentity");
				if(qtsfentityRt.size()>0) {
					DynamicObject dynamicObject = null;
					for(int row=0;row<qtsfentityRt.size();row++) {
						dynamicObject = qtsfentityRt.get(row);// 获取信息
						//必录控制
						String seq = dynamicObject.getString("seq");
						DynamicObject collectrate = dynamicObject.getDynamicObject("collectrate");
						DynamicObject collectitem = dynamicObject.getDynamicObject("collectitem");
						Date effectivestart = dynamicObject.getDate("effectivestart"); 
						Date effectiveend = dynamicObject.getDate("effectiveend");
						// An open-ended row, with no end date, skips this order check; a row with no
						// start date is left to the required-field check below.
						if(Objects.nonNull(effectivestart) && Objects.nonNull(effectiveend) && effectivestart.after(effectiveend)) {
							getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行。有效期止不能早于有效期起。","TaxCategoryQtsfDialogPlugin_4","taxc-tctb-formplugin"), row + 1));
							return;
						}
						// A row with no collection rate skips this range check and the
						// collection-item check below; the required-field step then reports it.
						if(Objects.nonNull(collectrate)) {
							Date startTime = collectrate.getDate("starttime");
							Date endTime = collectrate.getDate("endtime");
							// Passes only when the row's start and end lie within the rate's
							// starttime and endtime.
							boolean include = DateUtils.isDateRangeWithin(effectivestart, effectiveend, startTime, endTime);
							if(!include) {
								getView().showErrorNotification(String.format(ResManager.loadKDString("%s"
										+ "的有效期起止不在“税务政策运维>征收品目”有效期起止的范围内。","TaxCategoryQtsfDialogPlugin_5","taxc-tctb-formplugin"), row + 1));
								return;
							}
						}
						
						// On false the submit stops here without any message from this method, so
						// any notice comes from the helper, which receives the view and the
						// 1-based row number.
						if(!TaxCategoryCommonUtil.checkIsDataRangeMatchPeriod(getView(), effectivestart, effectiveend, dynamicObject.getString("taxperiod"), row + 1)) {
							return;
						}
						
						// The collection-item range is checked only when both the item and the
						// rate are set.
						if(Objects.nonNull(collectitem) && Objects.nonNull(collectrate)) {
							Date validfrom = collectitem.getDate("validfrom");
							Date expired = collectitem.getDate("expired");
							boolean include = DateUtils.isDateRangeWithin(effectivestart, effectiveend, validfrom, expired);
							if(!include) {
								getView().showErrorNotification(String.format(ResManager.loadKDString("%s的有效期起止"
										+ "不在征收子目的有效期起止范围内。","TaxCategoryQtsfDialogPlugin_6","taxc-tctb-formplugin"), row + 1));
								return;
							}
						}
						
						//必录参数
						List<String> mustInputKey = getMustInputKey(dynamicObject);
						// Required keys come from the rate's enum entry, or just collectrate when
						// the rate is unset or unrecognised; a null value or an empty string
						// counts as missing, and the first missing key ends the submit.
						Iterator<String> iterator = mustInputKey.iterator();
						while(iterator.hasNext()) {
							String key = iterator.next();// 字段标识
							if(null == dynamicObject.get(key) || "".equals(dynamicObject.get(key))) {
								getView().showTipNotification(String.format(ResManager.loadKDString("请按要求填写第%1$s行：%2$s。","TaxCategoryQtsfDialogPlugin_7","taxc-tctb-formplugin"), seq, qtsfFieldInfos.get(key)));
								return;
							}
						}
					}

					// Pair checks run only after every row has passed the single-row checks above.
					if(checkUniqueGroupVoild(qtsfentityRt)) {
						return;
					}
					
					// Write-back replaces rather than merges: the parent's rows are deleted and
					// rebuilt from the dialog's rows in the same order.
					model.setValue("enable", this.getModel().getValue("enablegroup"), index);
					model.deleteEntryData("qtsfentity");
					int[] rows = model.batchCreateNewEntryRow("qtsfentity", qtsfentityRt.size());
					for(int row : rows) {
						model.setValue("collectrate", qtsfentityRt.get(row).get("collectrate"), row);
						model.setValue("collectsubrate", qtsfentityRt.get(row).get("collectsubrate"), row);
						model.setValue("taxperiod", qtsfentityRt.get(row).get("taxperiod"), row);
						model.setValue("amountrate", qtsfentityRt.get(row).get("amountrate"), row);
						model.setValue("effectivestart", qtsfentityRt.get(row).get("effectivestart"), row);
						model.setValue("effectiveend", qtsfentityRt.get(row).get("effectiveend"), row);
						model.setValue("collectitem", qtsfentityRt.get(row).get("collectitem"), row);
					}
				}else {
					// An emptied dialog grid clears every parent row and still copies the enable
					// flag back.
					model.setValue("enable", this.getModel().getValue("enablegroup"), index);
					model.deleteEntryData("qtsfentity");
				}
			}
			
    		// The marker set by propertyChanged or beforeDeleteRow is merged into the parent's
    		// comma-separated list: empty becomes "qtsf", a list "A" becomes "A,qtsf", and a list
    		// already containing the substring "qtsf" is kept as is.
    		if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get("taxtypechange"))) {
				IPageCache parentPageCahce = this.getView().getParentView().getPageCache();
				String taxtypechange = parentPageCahce.get("taxtypechange");
				if(EmptyCheckUtils.isEmpty(taxtypechange)) {
					taxtypechange = "qtsf";
				}else if(taxtypechange.indexOf("qtsf")<0) {
					taxtypechange = taxtypechange + ',' + "qtsf";
				}
				parentPageCahce.put("taxtypechange",taxtypechange);
			}
			
			// Reached for every successful submit that passes validation, with or without an
			// index.
			this.getView().close();
		}
	}
	
	/**
	 * 方法名:checkUniqueGroupVoild
	 * 入参:@param entryEntity
	 * 入参:@return
	 * 返回值:boolean
	 * 方法功能描述:判断分录数据唯一性及逻辑性校验，有问题返回true,无问题返回false
	 */
	private boolean checkUniqueGroupVoild(DynamicObjectCollection entryEntity) {
		// Every ordered pair (i, j) with i != j is compared, so each pair is seen twice, once with
		// each row as dyn1; this matters because getCheckKey and the period rule read dyn1's rate.
		// The first problem found ends the scan after exactly one notification, shown here or by
		// checkPeriodUniVaild.
		DynamicObject dyn1 = null;
		DynamicObject dyn2 = null;
		boolean duplicate;
		for (int i = 0; i < entryEntity.size(); i++) {
			dyn1 = entryEntity.get(i);// 获取信息
			for (int j = 0; j < entryEntity.size(); j++) {
				dyn2 = entryEntity.get(j);
				if (i != j) { // 不对自身进行比对
					duplicate = matchDimension(dyn1, dyn2);
					if (duplicate) {
						this.getView().showErrorNotification(getDuplicateErrorMsg(dyn1, dyn2));
						return true;
					}
					boolean whsyjsfCheck = checkPeriodUniVaild(dyn1, dyn2);
					if (whsyjsfCheck) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 方法名:checkPeriodUniVaild
	 * 入参:@param dyn1
	 * 入参:@param dyn2
	 * 入参:@return
	 * 返回值:boolean
	 * 方法功能描述:判断指定品目在有效期交集时缴纳期限是否统一
	 */
	private boolean checkPeriodUniVaild(DynamicObject dyn1, DynamicObject dyn2) {
		// Applies only when both rows share a rate number and it is one of the two listed enum
		// numbers; e.g. two such rows covering the same months but holding different taxperiod
		// values fail, while the same rows with equal periods pass.
		String zspmnumber1 = dyn1.getString("collectrate.number");
		String zspmnumber2 = dyn2.getString("collectrate.number");
		List<String> numbers = Arrays.asList(CollectRateEnum.CollectRate_0096.getNumber(),CollectRateEnum.CollectRate_0086.getNumber());
		if(Objects.equals(zspmnumber1, zspmnumber2) && numbers.contains(zspmnumber1)
				&& matchTimeCover(dyn1.getDate("effectivestart"), dyn1.getDate("effectiveend"), dyn2.getDate("effectivestart"), dyn2.getDate("effectiveend"))
				&& !dyn1.getString("taxperiod").equals(dyn2.getString("taxperiod"))){
			getView().showErrorNotification(String.format(ResManager.loadKDString("%s征收子目有效期交集时缴纳期限需统一，请修改。","TaxCategoryQtsfDialogPlugin_12","taxc-tctb-formplugin"), dyn1.getString("collectrate.name")));
			return true;
		}
		return false;
	}

	/**
	 * 方法名:getDuplicateErrorMsg
	 * 入参:@param dyn1
	 * 入参:@param dyn2
	 * 入参:@return
	 * 返回值:String
	 * 方法功能描述:获取重复提示信息
	 */
	private String getDuplicateErrorMsg(DynamicObject dyn1, DynamicObject dyn2) {
		DynamicObject collectrate = dyn1.getDynamicObject("collectrate");
		DynamicObject collectitem = dyn1.getDynamicObject("collectitem");
		String errorMsg = "";
		// One rate id gets a message naming the collection item; other rates pick wording by how
		// many check keys apply, a single key naming only the rate and more keys naming the rate
		// and item pair.
		if(ZspmConstant.ID_CZLJCLF_ZPSM.equals(collectrate.getLong("id"))) {
			return String.format(ResManager.loadKDString("城镇垃圾处理费的征收子目“%s”有效期存在交集，请修改。","TaxCategoryQtsfDialogPlugin_13","taxc-tctb-formplugin"),collectitem == null ? "" : collectitem.getString("projectname"));
		}else {
			if(this.getCheckKey(dyn1).size()==1) {
				errorMsg = String.format(ResManager.loadKDString("在同一有效期起止范围内，存在两个或以上相同的“%s”记录。","TaxCategoryQtsfDialogPlugin_8","taxc-tctb-formplugin"),collectrate == null ? "":collectrate.getString("name"));
			} else {
				errorMsg = String.format(ResManager.loadKDString("在同一有效期起止范围内，存在两个或以上相同的“%1$s”与子目"
						+ "“%2$s”的组合记录。","TaxCategoryQtsfDialogPlugin_10","taxc-tctb-formplugin"),collectrate == null ? "":collectrate.getString("name"),collectitem == null ? "" : collectitem.getString("projectname"));
			} 
		}
		return errorMsg;
	}
	
	/**
	 *  方法名:getCheckKey
	 * 入参:@param dyn1
	 * 入参:@return
	 * 返回值:List<String>
	 * 方法功能描述:判重规则
	 */
	public List<String> getCheckKey(DynamicObject dyn1){
		// Keys compared by matchDimension come from the rate's enum entry; an unset or
		// unrecognised rate falls back to the rate and item pair.
		DynamicObject collectrate = dyn1.getDynamicObject("collectrate");
		if(collectrate!=null) {
			CollectRateEnum collectRateEnum = CollectRateEnum.getEnumByNumber(collectrate.getString("number"));
			if(collectRateEnum!=null) {
				return collectRateEnum.getCheckKey();
			}
		}
		return Lists.newArrayList("collectrate","collectitem");
	}
	
	/**
	 * 	方法名:getMustInputKey
	 * 入参:@param dyn1
	 * 入参:@return
	 * 返回值:List<String>
	 * 方法功能描述:必输字段规则
	 */
	public List<String> getMustInputKey(DynamicObject dyn1){
		// Because of this fallback, a row with no rate always fails the required check on
		// collectrate, while a rate unknown to the enum passes with only the rate filled.
		DynamicObject collectrate = dyn1.getDynamicObject("collectrate");
		if(collectrate!=null) {
			CollectRateEnum collectRateEnum = CollectRateEnum.getEnumByNumber(collectrate.getString("number"));
			if(collectRateEnum!=null) {
				return collectRateEnum.getMustInputKey();
			}
		}
		return Lists.newArrayList("collectrate");
	}

	/**
	 * 分录数据唯一性判重方法，符合规则时返回true,不符合返回false
	 *
	 * @param dyn1
	 * @param dyn2
	 * @return
	 */
	public boolean matchDimension(DynamicObject dyn1, DynamicObject dyn2) {
		// Rows count as duplicates only when every check key from dyn1's rate matches and their
		// date ranges overlap; e.g. two rows with the same rate and item, one ending on a month's
		// last day and the other starting the next day, do not overlap and pass.
		List<String> checkKey = getCheckKey(dyn1);
		for(String k:checkKey) {
			if(!DynamicObjectUtils.matchFiled(dyn1, dyn2, k)) {
				return false;
			}
		}
		//判重需要有效期存在交集
		if (!matchTimeCover(dyn1.getDate("effectivestart"), dyn1.getDate("effectiveend"), dyn2.getDate("effectivestart"), dyn2.getDate("effectiveend"))) {
			return false;
		}
		return true;
	}

	
	/**
	 * A deletion marks the grid changed so that a later submit merges "qtsf" into the parent even
	 * if no field was edited.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		this.getPageCache().put("taxtypechange", "qtsf");
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if("collectitem".equals(key)) {
        	int index = e.getRow();
        	
        	ListShowParameter f7List = (ListShowParameter) e.getFormShowParameter();
        	DynamicObject collectRate = (DynamicObject)this.getModel().getValue("collectrate", index);
			// Without a rate on the row no filter is added, so the picker is left unrestricted.
			if(collectRate==null) {
				return;
			}
			// For these two rate ids the picker allows only one item.
			if(ZspmConstant.ID_CZLJCLF_ZPSM.equals(collectRate.getLong("id"))
						||ZspmConstant.ID_GHJH_ZPSM.equals(collectRate.getLong("id"))) {
				f7List.setMultiSelect(false);
			}
			// Items are limited to children of the row's rate that have a project name.
			List<QFilter> filters = new ArrayList<QFilter>();
			filters.add(new QFilter("parent.id","=",collectRate.getLong("id")));
			filters.add(new QFilter("projectname", "is not null",null));
			f7List.getListFilterParameter().setQFilters(filters);
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Every property change marks the grid as changed before any key-specific handling.
		this.getPageCache().put("taxtypechange", "qtsf");
		String key = e.getProperty().getName();  
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		
		// The row comes from the grid's current row, not from the event, so these rules act on
		// whichever row is focused.
		int index = this.getModel().getEntryCurrentRowIndex("entryentity");
		if("taxperiod".equals(key)) {
			DynamicObject collectRate = (DynamicObject)this.getModel().getValue("collectrate", index);
			if(collectRate==null || newValue == null) {
				return; 
			}
			CollectRateEnum collectRateEnum = CollectRateEnum.getEnumByNumber(collectRate.getString("number"));
			// A period outside the rate's allowed list is rejected with a tip and put back to the
			// old value; rates with no enum entry accept any period.
			if(collectRateEnum!=null && !collectRateEnum.getTaxPeriods().contains(newValue.toString())) {
				TaxPeriodEnum taxPeriodEnum = TaxPeriodEnum.getEnumByNumber(newValue.toString());
				this.getView().showTipNotification(String.format(ResManager.loadKDString("此征收品目不能选择按%s申报。","TaxCategoryQtsfDialogPlugin_9","taxc-tctb-formplugin"),taxPeriodEnum.getName()));
				this.getModel().setValue("taxperiod", oldValue, index);
			}
		}else if("collectrate".equals(key)) {
			// Changing the rate clears item and period, since both depend on it, then defaults the
			// period to the first one the enum allows.
			this.getModel().setValue("collectitem", null, index);
			this.getModel().setValue("taxperiod", null, index);
			DynamicObject collectRate = (DynamicObject)this.getModel().getValue("collectrate", index);
			if(collectRate==null) {
				return;
			}
			CollectRateEnum collectRateEnum = CollectRateEnum.getEnumByNumber(collectRate.getString("number"));
			if(collectRateEnum!=null) {
				this.getModel().setValue("taxperiod", collectRateEnum.getTaxPeriods().get(0));
			}
		}else if("effectivestart".equals(key)) {
			if(newValue == null) {
				return;
			}
			// A start picked on the 15th becomes the 1st of that month, so rows begin on month
			// boundaries.
			Date effectivestart = (Date) newValue;
			this.getModel().setValue(key, DateUtils.getFirstDateOfMonth(effectivestart));
		}else if("effectiveend".equals(key)) {
			if(newValue == null) {
				return;
			}
			// An end picked on the 15th becomes that month's last day, so a row ending one month
			// and the next starting the following month do not overlap in matchTimeCover.
			Date effectiveend = (Date) newValue;
			this.getModel().setValue(key, DateUtils.getLastDateOfMonth(effectiveend));
		}
	}
	
	/**
	 * Widens each start to the beginning of its day and each non-null end to the end of its day
	 * before intersecting, so ranges sharing even one calendar day overlap; a null end is passed
	 * on unchanged for the intersection helper to interpret.
	 */
	private boolean matchTimeCover(Date effectivestart, Date effectiveend, Date validfrom, Date expired) {
		Date s1 = effectivestart;
		Date e1 = effectiveend;
		s1 = DateUtils.getDayFirst(s1);
		if(e1 != null) {
			e1 = DateUtils.getDayLast(e1);
		}
		Date s2 = validfrom;
		Date e2 = expired;
		s2 = DateUtils.getDayFirst(s2);
		if(e2 != null) {
			e2 = DateUtils.getDayLast(e2);
		}
		// Any non-null intersection counts as overlap.
		if(kd.taxc.bdtaxr.common.utils.date.DateUtils.getIntersectionDate(s1, e1, s2, e2)!=null) {
			return true;
		}
		return false;
	}

}
