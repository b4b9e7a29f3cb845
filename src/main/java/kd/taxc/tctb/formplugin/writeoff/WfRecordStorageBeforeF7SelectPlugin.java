/*
 * Limits the target object picker on the storage form to the bills returned by
 * WfRecordBillBusiness.getWriteOffRecordBills, by filtering the list on id before it opens.
 */
package kd.taxc.tctb.formplugin.writeoff;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctb.business.writeoff.WfRecordBillBusiness;

public class WfRecordStorageBeforeF7SelectPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener {
	private final static String TARGETOBJ = "targetobj";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin as the listener is what makes beforeF7Select below run for this
		// control.
		BasedataEdit itemBase = this.getControl(TARGETOBJ);
		itemBase.addBeforeF7SelectListener(this);
		
	}
	

	@Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        /* 单据 */
        if (fieldKey.equals(TARGETOBJ)) {
        	List<String> list= WfRecordBillBusiness.getWriteOffRecordBills();
        	  // The bill ids come back as strings and are matched against the id of each listed
        	  // bill.
        	  QFilter qFilter = new QFilter("id", "in", list);
              showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }



}
