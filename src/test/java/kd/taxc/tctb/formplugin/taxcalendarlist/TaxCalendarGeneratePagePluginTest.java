/*
 * Checks the tax calendar generate dialog. yearstart and yearend both default to today, and each
 * bounds the other's picker: start caps end and end floors start. Clearing one removes the bound
 * on the other. OK hands the picked tax year and both dates back to the opener and closes the
 * dialog.
 */
package kd.taxc.tctb.formplugin.taxcalendarlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxCalendarGeneratePagePluginTest {
    /**
     * Opened fresh for every test after a host reset.
     */
    private BaseView view;

    @BeforeEach
    void open() {
        Host.reset();
        view = Host.open("tctb_taxcalendar_generate");
    }

    private Date date(int year) {
        // A fixed day of the year, so dates compare equal exactly.
        return new GregorianCalendar(year, Calendar.JUNE, 1).getTime();
    }

    @Test
    void bothYearsDefaultToTodayAndBoundEachOther() {
        Date start = (Date) view.getModel().getValue("yearstart");
        Date end = (Date) view.getModel().getValue("yearend");
        assertTrue(DateUtils.isSameDay(new Date(), start));
        assertTrue(DateUtils.isSameDay(new Date(), end));
        // The start picker's maximum is the end value and the end picker's minimum is the start
        // value, and editing either one moves the other's bound.
        assertEquals(end, ((DateEdit) view.getControl("yearstart")).getMaxDate());
        assertEquals(start, ((DateEdit) view.getControl("yearend")).getMinDate());

        view.edit("yearstart", date(2021));
        assertEquals(date(2021), ((DateEdit) view.getControl("yearend")).getMinDate());
        view.edit("yearend", date(2023));
        assertEquals(date(2023), ((DateEdit) view.getControl("yearstart")).getMaxDate());
    }

    @Test
    void clearedDatesLiftTheOtherBound() {
        view.edit("yearend", null);
        // A cleared end lifts the start maximum to Date(Long.MAX_VALUE), and a cleared start drops
        // the end minimum to Date(0).
        assertEquals(new Date(Long.MAX_VALUE), ((DateEdit) view.getControl("yearstart")).getMaxDate());
        view.edit("yearstart", null);
        assertEquals(new Date(0), ((DateEdit) view.getControl("yearend")).getMinDate());
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsTheChoiceAndCloses() {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("tctb_taxyear");
        period.set("number", "Q");
        SaveServiceHelper.save(new DynamicObject[] {period});
        // Row -1 picks into the multi-select taxyear field.
        view.pickF7("taxyear", -1, period.getPkValue());
        view.edit("yearstart", date(2022));
        view.edit("yearend", date(2024));

        view.click("btnok");

        Map<String, Object> data = (Map<String, Object>) view.getReturnData();
        List<DynamicObject> links = (List<DynamicObject>) data.get("taxyear");
        // The returned taxyear is a list of link rows, and index 1 of a row holds the picked tax
        // year object.
        assertEquals("Q", ((DynamicObject) links.get(0).get(1)).getString("number"));
        assertEquals(date(2022), data.get("yearstart"));
        assertEquals(date(2024), data.get("yearend"));
        assertTrue(view.isClosed());
    }
}
