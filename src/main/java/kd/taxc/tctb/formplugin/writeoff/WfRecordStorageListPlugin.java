/*
 * Confines the write-off record storage list and its target object filters to the bills named by
 * WfRecordBillBusiness.getWriteOffRecordBills. The common filter on the target object's name
 * becomes an enumeration of those bills, and picker-style target filters get the same id
 * condition. The list query itself is restricted by target object. Each of these fetches the bill
 * id list again through getWfRecordBills.
 */
package kd.taxc.tctb.formplugin.writeoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctb.business.writeoff.WfRecordBillBusiness;

public class WfRecordStorageListPlugin extends AbstractListPlugin {
	
	/**
	 * 目标单据过滤项改为核销记录单据的下拉枚举
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			if ("targetobj.name".equals(filterColumn.getFieldName())) {
				// Bill names and ids are read from bos_billmainentity, for the listed ids only.
				DynamicObjectCollection billColls = QueryServiceHelper.query("bos_billmainentity",
						"id,name", getTargetObjFilter().toArray());
				List<ComboItem>  combos = new ArrayList<>(billColls.size());
				for (DynamicObject billObj : billColls) {
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(new LocaleString(billObj.getString("name")));
					// The combo value is the bill id as text and the caption is the bill name, so
					// choosing an entry filters on the id while showing the name.
					comboItem.setValue(String.valueOf(billObj.get("id")));
					combos.add(comboItem);
				}
				CommonFilterColumn targetColumn = (CommonFilterColumn) filterColumn;
				targetColumn.setComboItems(combos);
				// Setting the type to enum lets the column use these combo items.
				targetColumn.setType("enum");
			}
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// The id and the name filter fields both get the same bill restriction in their picker.
		if ("targetobj.id".equals(args.getFieldName()) || "targetobj.name".equals(args.getFieldName())) {
			args.addCustomQFilter(getTargetObjFilter());
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<String> bills = getWfRecordBills();
        // When no bills are reported, no target condition is added and the list is not narrowed.
        if (!bills.isEmpty()) {
        	e.addCustomQFilter(new QFilter("targetobj", "in", bills));
        }
	}
	
	/**
	 * 核销记录单据过滤条件
	 * 
	 */
	private QFilter getTargetObjFilter() {
		// Unlike setFilter, this always builds the in-condition, even from an empty list.
		return new QFilter("id", "in", getWfRecordBills());
	}
	
	private List<String> getWfRecordBills(){
		return WfRecordBillBusiness.getWriteOffRecordBills();
	}
}
