/*
 * Edits the rows of the parent form's grsdsentity entry (collect rate plus a validity range) for
 * one parent row in a dialog, and writes them back after a successful submit. On creation, the
 * parent's entry rows and the enable value at the passed index are copied into the dialog. While
 * editing, dates snap to month boundaries, and each change or row delete marks the page cache.
 * Submit validates each row and rejects overlapping duplicates. It then rebuilds the parent entry,
 * flags grsds in the parent's page cache and closes the dialog.
 */
package kd.taxc.tctb.formplugin.org;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.CollectRateEnum;

public class TaxCategoryGrsdsDialogPlugin extends AbstractFormPlugin {
	/**
	 * Required fields checked on submit, each mapped to its localized label for the tip message.
	 * As a HashMap it has no fixed iteration order, so when both fields are blank either one may
	 * be reported.
	 */
	private static final Map<String, String> grsdsFieldInfos = new HashMap<>();
	public static final String GRSDSENTITY = "grsdsentity";
	
	static {
		grsdsFieldInfos.put("collectrate", ResManager.loadKDString("征收品目", "TaxCategoryGrsdsDialogPlugin_0", "taxc-tctb-formplugin", new Object[0]));
		grsdsFieldInfos.put("effectivestart", ResManager.loadKDString("有效期起", "TaxCategoryGrsdsDialogPlugin_1", "taxc-tctb-formplugin", new Object[0]));
	}
	@Override
    public void afterCreateNewData(EventObject e) {
		// The parent passes isForbidden as a string; only the exact text "true" hides the four
		// toolbar items.
		String isForbidden = this.getView().getFormShowParameter().getCustomParam("isForbidden");
		if(Objects.equals("true", isForbidden)) {
			this.getView().setVisible(Boolean.FALSE,new String[]{"advconbaritemap2","advconbaritemap3","advconbaritemap","advconbaritemap1"});
		}
		// Without an index nothing is copied from the parent. The index is the parent row whose
		// enable value is edited here as enablegroup.
		Integer index=this.getView().getFormShowParameter().getCustomParam("index");
		if(Objects.nonNull(index)){
			IDataModel parentModel=this.getView().getParentView().getModel();
			this.getModel().setValue("enablegroup", parentModel.getValue("enable",index));//启用情况
			DynamicObjectCollection entryEntity = parentModel.getEntryEntity(GRSDSENTITY);
    		if(entryEntity.size()>0) {
    			// The returned row indexes are used directly as positions in the parent entry,
    			// which lines up only while the dialog entry starts empty.
    			int[] rows = getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());
    			for (int row : rows) {
    				this.getModel().setValue("collectrate", entryEntity.get(row).get("grsdscollectrate"), row);
    				this.getModel().setValue("effectivestart", entryEntity.get(row).get("grsdseffectivestart"), row);
    				this.getModel().setValue("effectiveend", entryEntity.get(row).get("grsdseffectiveend"), row);
    			}
    		}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Every validation failure below shows a message and returns before close, so the dialog
		// stays open for correction.
		if(Objects.equals("submit", args.getOperateKey())) {
			if (args.getOperationResult().isSuccess()) {
				IDataModel parentModel = this.getView().getParentView().getModel();
				
				Integer index = this.getView().getFormShowParameter().getCustomParam("index");
				if(index!=null){
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
					if(entryEntity.size()>0) {
						DynamicObject dynamicObject = null;
						// Rows are checked in order and the first failing row stops the whole
						// submit. Messages use row+1 or seq as the one-based row number.
						for (int row = 0; row < entryEntity.size(); row++) {
							dynamicObject = entryEntity.get(row);
							String seq = dynamicObject.getString("seq");
							DynamicObject collectrate = dynamicObject.getDynamicObject("collectrate");
							
							Date effectivestart = dynamicObject.getDate("effectivestart");
							Date effectiveend = dynamicObject.getDate("effectiveend");
							// An open end date (null) skips the order check, and so does a blank start
							// date, which the required-field check below reports. The same row is then
							// checked against the collect rate's own start and end range.
							if(Objects.nonNull(effectivestart) && Objects.nonNull(effectiveend) && effectivestart.after(effectiveend)) {
								//第%s行：有效期止不能早于有效期起。
								this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行：有效期止不能早于有效期起。", "TaxCategoryGrsdsDialogPlugin_2", "taxc-tctb-formplugin", new Object[] {}), row+1));
								return;
							}
							
							// A blank collect rate skips this range check and is reported by the
							// required-field loop instead. isDateRangeWithin decides whether the
							// row's dates fit inside the rate's starttime and endtime.
							if(Objects.nonNull(collectrate)) {
								Date startTime = collectrate.getDate("starttime");
								Date endTime =  collectrate.getDate("endtime");
								
								boolean include = DateUtils.isDateRangeWithin(effectivestart, effectiveend, startTime, endTime);
								
								if(!include) {
									this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s的有效期起止不在“税务政策运维>征收品目”有效期起止的范围内。", "TaxCategoryGrsdsDialogPlugin_3", "taxc-tctb-formplugin", new Object[] {}), row+1));
									return;
								}
								
							}
							
							for (Map.Entry<String, String> entry : grsdsFieldInfos.entrySet()) {
								// Both null and an empty string count as missing.
								if(null == dynamicObject.get(entry.getKey()) || "".equals(dynamicObject.get(entry.getKey()))) {
									this.getView().showTipNotification(
											String.format(ResManager.loadKDString("请按要求填写第%1$s行：%2$s。", "TaxCategoryGrsdsDialogPlugin_4", "taxc-tctb-formplugin", new Object[] {}), seq,
													entry.getValue()));
									return;
								}
							}
							
						}
						
						// 重复校验
						if(this.checkUniqueGroupVoild(entryEntity)){
							// The duplicate message is already shown, and the parent model is left
							// untouched.
							return;
						}
						
						// Write-back happens only after all checks pass. The parent entry is
						// cleared and rebuilt from the dialog rows rather than merged, so rows
						// deleted here disappear there and the parent takes the dialog's row
						// order.
						parentModel.setValue("enable", getModel().getValue("enablegroup"), index);//启用情况
						parentModel.deleteEntryData(GRSDSENTITY);
						//新增
						int[] rows = parentModel.batchCreateNewEntryRow(GRSDSENTITY, entryEntity.size());
						for (int row : rows) {
							parentModel.setValue("grsdscollectrate", entryEntity.get(row).get("collectrate"), row);
		    				parentModel.setValue("grsdseffectivestart", entryEntity.get(row).get("effectivestart"), row);
		    				parentModel.setValue("grsdseffectiveend", entryEntity.get(row).get("effectiveend"), row);
						}
					}else {
						// With no rows left, the parent entry is simply cleared.
						parentModel.setValue("enable", getModel().getValue("enablegroup"), index);//启用情况
						parentModel.deleteEntryData(GRSDSENTITY);
					}
				}
				// The dialog's cache key is set by any row delete or field change. It is then
				// merged into the parent's comma-separated list, adding grsds only if that
				// substring is absent: "a" becomes "a,grsds", while "a,grsds" stays as it is.
				if(EmptyCheckUtils.isNotEmpty(getPageCache().get("taxtypechange"))){
					IPageCache parentPageCahce = this.getView().getParentView().getPageCache();
					String taxtypechange = parentPageCahce.get("taxtypechange");
					if(EmptyCheckUtils.isEmpty(taxtypechange)){
						taxtypechange = "grsds";
					}else if(taxtypechange.indexOf("grsds")<0){
						taxtypechange = taxtypechange + ',' + "grsds";
					}
					parentPageCahce.put("taxtypechange", taxtypechange);
				}
				this.getView().close();
			}
		}
	}
    
    /**
     * Compares every ordered pair of distinct rows, so each pair is tested twice. It stops at the
     * first match, shows its message and returns true, which aborts the submit. Rows reaching here
     * have passed the required-field check, so each has a collect rate.
     */
    private boolean checkUniqueGroupVoild(DynamicObjectCollection entryEntity) {
    	DynamicObject dyn1 = null;
    	DynamicObject dyn2 = null;
    	for (int i = 0; i < entryEntity.size(); i++) {
			dyn1 = entryEntity.get(i);
			for (int j = 0; j < entryEntity.size(); j++) {
				dyn2 = entryEntity.get(j);
				if (i != j) {
					boolean duplicate = this.matchDimension(dyn1, dyn2);
					if(duplicate) {
						this.getView().showErrorNotification(getDuplicateErrorMsg(dyn1, dyn2));
						return true;
					}
				}
			}
		}
		return false;
	}
    
    private String getDuplicateErrorMsg(DynamicObject dyn1, DynamicObject dyn2) {
    	DynamicObject collectrate = dyn1.getDynamicObject("collectrate");
    	String errorMsg = "";
    	
    	// Only a single-field key, such as the collectrate fallback, produces a message; with more
    	// key fields the text stays empty.
    	if(getCheckKey(dyn1).size()==1) {
    		errorMsg = String.format(ResManager.loadKDString("在同一有效期起止范围内，存在两个或以上相同的“%s”记录。", "TaxCategoryGrsdsDialogPlugin_5", "taxc-tctb-formplugin", new Object[] {}),collectrate.getString("name"));
    	}
		return errorMsg;
	}
     
    /**
     * 根据征收品目 选择对应的唯一性比较字段
     */
    public List<String> getCheckKey(DynamicObject dyn1) {
		// The rate's number selects an enum entry that lists the fields which must match for two
		// rows to count as the same. An unknown number or a blank rate falls back to comparing
		// collectrate alone.
		DynamicObject collectrate = dyn1.getDynamicObject("collectrate");
		if (collectrate != null) {
			CollectRateEnum collectRateEnum = CollectRateEnum.getEnumByNumber(collectrate.getString("number"));
			if (collectRateEnum != null) {
				return collectRateEnum.getCheckKey();
			}
		}

		return Lists.newArrayList("collectrate");
	}
    
    
	public boolean matchDimension(DynamicObject dyn1, DynamicObject dyn2) {
		// The key list comes from dyn1 only. Two rows are duplicates only when every key field
		// matches and their validity ranges overlap.
		List<String> checkKey = getCheckKey(dyn1);

		for (String k : checkKey) {
			if (!DynamicObjectUtils.matchFiled(dyn1, dyn2, k)) {
				return false;
			}
		}

		if (!matchTimeCover(dyn1.getDate("effectivestart"), dyn1.getDate("effectiveend"),
				dyn2.getDate("effectivestart"), dyn2.getDate("effectiveend"))) {
			return false;
		}

		return true;
	}
    
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Marks the dialog as changed for grsds, which submit later passes to the parent's cache.
		getPageCache().put("taxtypechange","grsds");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		getPageCache().put("taxtypechange","grsds");
		String key = e.getProperty().getName();
		Object oldeValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int currowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		
		if("effectivestart".equals(key)) {  // 有效期起
			// A cleared start is left blank and not snapped.
			if(newValue==null) {
				return;
			}
			
			Date effectivestart = (Date)newValue;
			// Snaps to the first day of the month, e.g. a start on the 17th becomes the 1st.
			// Snapping an already snapped date gives the same date.
			this.getModel().setValue(key, DateUtils.getFirstDateOfMonth(effectivestart));   // 设置为 有效起始月的 1号
			
		}else if("effectiveend".equals(key)) { // 有效期止
			
			// A cleared end is left blank.
			if(newValue==null) {
				return;
			}
			
			Date effectiveend = (Date)newValue;
			// Snaps to the month's last day, e.g. any February end date becomes the 28th or 29th.
			this.getModel().setValue(key, DateUtils.getLastDateOfMonth(effectiveend));  // 设置为 有效终止月 的月底
			
		}
	}
	
	private boolean matchTimeCover(Date effectivestart, Date effectiveend, Date validfrom,
			Date expired) {

		Date s1 = effectivestart;
		Date e1 = effectiveend;
		// Starts are widened to the beginning of their day and ends to the end of theirs, so two
		// ranges meeting on the same day overlap. A null end is passed on unchanged.
		s1 = DateUtils.getDayFirst(s1);
		if (e1 != null) {
			e1 = DateUtils.getDayLast(e1);
		}

		Date s2 = validfrom;
		Date e2 = expired;
		s2 = DateUtils.getDayFirst(s2);
		if (e2 != null) {
			e2 = DateUtils.getDayLast(e2);
		}

		// A non-null intersection means the ranges overlap, e.g. 2021-01-01 to 2021-03-31 and
		// 2021-03-01 to 2021-06-30 share March, so those rows are duplicates.
		if (kd.taxc.bdtaxr.common.utils.date.DateUtils.getIntersectionDate(s1, e1, s2, e2) != null) {
			return true;
		}

		return false;

	}
}
