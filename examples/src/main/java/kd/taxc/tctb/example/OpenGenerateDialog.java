/*
 * Runs one scripted session of the tax calendar generate dialog. It resets the host and saves a
 * tax period record numbered "M". It then opens the form, picks that record into taxyear and sets
 * yearstart to one year before now. Finally it prints the model values, the lower bound of the
 * yearend picker and the view's messages. The save comes before the pick because the pick refers
 * to the record by the primary key read after saving.
 */
package kd.taxc.tctb.example;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: does the host's part and no more. It opens the tax calendar generate dialog on the
 * platform stand-in, picks a tax period and a new start date as a user would, and prints the state.
 */
public final class OpenGenerateDialog {
    private OpenGenerateDialog() {
    }

    public static void main(String[] args) {
        Host.reset();
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("tctb_taxyear");
        period.set("number", "M");
        period.set("name", "月度");
        SaveServiceHelper.save(new DynamicObject[] {period});

        BaseView view = Host.open("tctb_taxcalendar_generate");
        view.pickF7("taxyear", -1, period.getPkValue());
        Calendar start = Calendar.getInstance();
        // Start is one year before the current moment, including the current time of day.
        start.add(Calendar.YEAR, -1);
        view.edit("yearstart", start.getTime());

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DateEdit end = view.getControl("yearend");
        System.out.println("form       " + view.getFormId());
        // The taxyear value is read as a collection of link rows, each carrying the picked record
        // under fbasedataid.
        for (DynamicObject link : (DynamicObjectCollection) view.getModel().getValue("taxyear")) {
            System.out.println("taxyear    " + link.getDynamicObject("fbasedataid").getString("name"));
        }
        System.out.println("yearstart  " + day.format((Date) view.getModel().getValue("yearstart")));
        // yearend is never edited here, so the printed value is whatever the form holds after the
        // pick and the start-date edit.
        System.out.println("yearend    " + day.format((Date) view.getModel().getValue("yearend")));
        // Shows the lower bound the form placed on the yearend picker in reaction to the edits.
        System.out.println("end picker not before " + day.format(end.getMinDate()));
        System.out.println("messages   " + view.messages());
    }
}
