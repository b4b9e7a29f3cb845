/*
 * Drives a modal form where the user picks tax years and a start and end date, then hands them
 * back to the calling view. On new data both dates default to the current moment, and each date
 * picker is bounded by the other. Every later change to one date re-bounds the other picker, so
 * the pickers keep start at or before end. Pressing OK packs the tax-year collection and both
 * dates into a map keyed by the field names, returns it to the parent and closes the form.
 */
package kd.taxc.tctb.formplugin.taxcalendarlist;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description: 生成纳税日历页面plugin
 */
public class TaxCalendarGeneratePagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * These field keys are also the keys of the map returned to the parent, which the list plugin
     * reads back by the same strings.
     */
    private static final String F7_TAXYEAR = "taxyear";
    private static final String DATE_YEARSTART = "yearstart";
    private static final String DATE_YEAREND = "yearend";
    private static final String BTN_OK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认值，并校验
        setDefaultValue();
        // The limits are set after the defaults so that both bounds come from the new dates and
        // not from empty fields.
        filterYearstart();
        filterYearend();
    }

    protected void setDefaultValue() {
        //默认当前日期
        getModel().setValue(DATE_YEARSTART, new Date());
        getModel().setValue(DATE_YEAREND, new Date());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit taxyearF7 = this.getControl(F7_TAXYEAR);
        taxyearF7.addBeforeF7SelectListener(this);
        // Without this click listener the click method below would never fire for btnok.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A change to one date only moves the limit of the opposite picker, and the changed
        // field's own limit stays as it was.
        if (DATE_YEARSTART.equals(name)) {
            filterYearend();
        } else if (DATE_YEAREND.equals(name)) {
            filterYearstart();
        }
    }

    /**
     * 征期开始日期小于等于征期结束日期
     */
    protected void filterYearstart() {
        DateEdit startdate = this.getControl(DATE_YEARSTART);
        Date enddate = (Date) getModel().getValue(DATE_YEAREND);
        if (enddate != null) {
            startdate.setMaxDate(enddate);
        } else {
            // With no end date, the start picker is bounded only by the largest date a long can
            // represent.
            startdate.setMaxDate(new Date(Long.MAX_VALUE));
        }
    }

    /**
     * 征期结束日期大于等于征期开始日期
     */
    protected void filterYearend() {
        DateEdit enddate = this.getControl(DATE_YEAREND);
        Date startdate = (Date) getModel().getValue(DATE_YEARSTART);
        if (startdate != null) {
            enddate.setMinDate(startdate);
        } else {
            // With no start date, the end picker falls back to the epoch as its lower limit.
            enddate.setMinDate(new Date(0));
        }
    }




    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            DynamicObjectCollection taxyearCollection = (DynamicObjectCollection) getModel().getValue(F7_TAXYEAR);
            //征期开始
            Date yearstart = (Date) getModel().getValue(DATE_YEARSTART);
            //征期结束
            Date yearend = (Date) getModel().getValue(DATE_YEAREND);
            // A capacity of 4 holds the three entries without a resize under the default load
            // factor.
            Map<String, Object> callBackResultMap = new HashMap<>(4);
            callBackResultMap.put(F7_TAXYEAR, taxyearCollection);
            callBackResultMap.put(DATE_YEARSTART, yearstart);
            callBackResultMap.put(DATE_YEAREND, yearend);
            // Values are returned as they stand, so null dates or an empty tax-year collection
            // reach the parent unchecked.
            this.getView().returnDataToParent(callBackResultMap);
            this.getView().close();
        }
    }

}
