package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.listed;
import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.save;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.column;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DateUtils;

/** D1-D4: the tax category dialogs, opened from a saved taxpayer record as its card selection opens them. */
public class TaxCategoryDialogsTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    static Date d(String text) {
        return DateUtils.stringToDate(text);
    }

    /** A saved China taxpayer record with an enabled card of the tax type and the entry's rows (field, value, ...), opened for edit. */
    static BaseView parent(String taxtype, String entry, Object[]... rows) {
        DynamicObject cn = TaxInfoMainTest.china();
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", TaxInfoMainTest.org("O1", cn));
        main.set("taxationsys", cn);
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", taxtype);
        card.set("enable", "1");
        for (Object[] values : rows) {
            DynamicObject row = main.getDynamicObjectCollection(entry).addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {main});
        return Host.open("tctb_tax_main", main.getPkValue(), OperationStatus.EDIT);
    }

    /** The user selects the card of the tax type: its dialog. */
    static BaseView dialog(BaseView parent, String taxtype) {
        parent.selectRows("categoryentryentity", column(parent, "categoryentryentity", "taxtype").indexOf(taxtype));
        return parent.child();
    }

    static Object pk(BaseView view, String key, int row) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key, row);
        return v == null ? null : v.getPkValue();
    }

    static String last(BaseView view) {
        return view.messages().get(view.messages().size() - 1);
    }

    // ---- D1 stamp duty ----

    /** A stamp-duty table from the start (open when end is null) with one item of the number; the item's pk. */
    static Object yhsItem(String start, String end, String number) {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrate");
        table.set("startdate", d(start));
        table.set("enddate", end == null ? null : d(end));
        table.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {table});
        return save("tpo_tcsd_taxrate_entry", "id", table.getDynamicObjectCollection("entryentity").get(0).getPkValue(),
                "number", number, "name", "品目" + number, "taxrange", table, "isleaf", true);
    }

    static Object[] yhsRow(Object item, String start, String end, String period) {
        return new Object[] {"taxrate", ref("tpo_tcsd_taxrate_entry", item), "declaretype", "aqsb", "period", period,
                "effectivedate", d(start), "expirydate", d(end), "isverify", false};
    }

    /** D1: copy-in, zszm lock, F7s, and a submit that writes the rows, the card and the change flag back. */
    @Test
    void stampDutyRowsAreCopiedInAndWrittenBack() {
        Object old = yhsItem("2018-01-01", "2022-06-30", "0101");
        Object item = yhsItem("2022-07-01", null, "0102");
        save("tpo_zszm", "number", "010201", "parent", ref("tpo_zspm", save("tpo_zspm", "number", "0102")));
        save("tpo_tcsd_taxrate_entry", "number", "01", "taxrange", ref("tpo_tcsd_taxrate_entry", item).get("taxrange"));
        BaseView parent = parent("yhs", "yhsentity", yhsRow(old, "2021-01-01", "2021-12-31", "season"),
                yhsRow(item, "2023-01-01", "2023-12-31", "year"));

        BaseView dialog = dialog(parent, "yhs");
        assertEquals(Arrays.asList(old, item), Arrays.asList(pk(dialog, "taxrate", 0), pk(dialog, "taxrate", 1)));
        assertEquals(d("2023-12-31"), dialog.getModel().getValue("expirydate", 1));
        assertFalse(dialog.getModel().getEntryEntity("entryentity").get(0).getString("tempid").isEmpty());
        assertNull(dialog.getPageCache().get("taxtypechange"));
        FieldEdit zszm = dialog.getControl("zszm");
        assertEquals(Arrays.asList(false, true), Arrays.asList(zszm.isEnable(0), zszm.isEnable(1)));

        dialog.clickRow("entryentity", 1);
        ListShowParameter items = dialog.f7("taxrate");
        assertEquals(item, items.getSelectedRow());
        assertEquals(Collections.singletonList(item), listed("tpo_tcsd_taxrate_entry", items.getListFilterParameter().getQFilters()));
        assertEquals(1, listed("tpo_zszm", dialog.f7("zszm").getListFilterParameter().getQFilters()).size());

        dialog.edit("expirydate", d("2024-12-15"), 1);
        assertEquals(d("2024-12-31"), dialog.getModel().getValue("expirydate", 1));
        dialog.edit("enablegroup", "0");
        dialog.invokeOperation("submit");
        assertTrue(dialog.isClosed());
        assertEquals(d("2024-12-31"), parent.getModel().getEntryEntity("yhsentity").get(1).getDate("expirydate"));
        assertEquals(old, parent.getModel().getEntryEntity("yhsentity").get(0).getDynamicObject("taxrate").getPkValue());
        assertEquals("0", parent.getModel().getValue("enable", column(parent, "categoryentryentity", "taxtype").indexOf("yhs")));
        assertEquals("yhs", parent.getPageCache().get("taxtypechange"));
    }

    /** D1: deleting copied rows and narrowing their ranges ask first; Cancel restores the row, Yes goes on. */
    @Test
    void stampDutyAsksBeforeDeletingOrNarrowingCopiedRows() {
        Object item = yhsItem("2022-07-01", null, "0102");
        BaseView parent = parent("yhs", "yhsentity", yhsRow(item, "2023-01-01", "2023-12-31", "season"),
                yhsRow(item, "2024-01-01", "2024-12-31", "season"), yhsRow(item, "2025-01-01", "2025-12-31", "season"));
        BaseView dialog = dialog(parent, "yhs");

        dialog.invokeOperation("newentry");
        dialog.selectRows("entryentity", 3);
        dialog.invokeOperation("deleteentry");
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.selectRows("entryentity", 0);
        dialog.invokeOperation("deleteentry");
        dialog.answer(MessageBoxResult.Cancel);
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.invokeOperation("deleteentry");
        dialog.answer(MessageBoxResult.Yes);
        dialog.getModel().deleteEntryRow("entryentity", 1);
        dialog.answer(MessageBoxResult.Yes);
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(d("2024-01-01"), dialog.getModel().getValue("effectivedate", 0));
        assertEquals("yhs", dialog.getPageCache().get("taxtypechange"));

        dialog.edit("effectivedate", d("2024-03-10"), 0);
        dialog.invokeOperation("submit");
        assertTrue(dialog.hasPendingConfirm());
        dialog.answer(MessageBoxResult.Cancel);
        assertEquals(d("2024-01-01"), dialog.getModel().getValue("effectivedate", 0));
        dialog.edit("effectivedate", d("2024-04-10"), 0);
        dialog.edit("expirydate", d("2024-12-31"), 0);
        dialog.invokeOperation("submit");
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.isClosed());
        assertEquals(d("2024-04-01"), parent.getModel().getEntryEntity("yhsentity").get(0).getDate("effectivedate"));
        assertEquals(1, parent.getModel().getEntryRowCount("yhsentity"));
    }

    /** D1: every submit check, with its message, leaves the dialog open and the parent as it was. */
    @Test
    void stampDutySubmitChecks() {
        Object old = yhsItem("2018-01-01", "2022-06-30", "0101");
        Object item = yhsItem("2022-07-01", null, "0102");
        BaseView parent = parent("yhs", "yhsentity", yhsRow(item, "2023-01-01", "2023-12-31", "year"),
                yhsRow(old, "2021-01-01", "2021-12-31", "year"));
        BaseView dialog = dialog(parent, "yhs");
        dialog.invokeOperation("newentry");
        assertNull(dialog.f7("zszm"));
        assertEquals("请先选择征收品目。", last(dialog));

        String[] expected = {"第3行征收品目不能为空。第3行有效期起不能为空。第3行有效期止不能为空。",
            "第3行：税收品目品目0102与第1行的有效期重叠。",
            "第3行：缴纳期限为年，有效期起须为期初第一天，有效期止须为期末最后一天。",
            "第1行：请录入税收品目品目0102的核定比例。",
            "第1行征收品目“品目0102”的缴纳期限应为季或为年。",
            "第2行征收品目品目0101有效期范围不在税目表生效范围内，请重新选择或修改有效起止时间。"};
        Runnable[] fixes = {
            () -> {
                dialog.edit("taxrate", item, 2);
                dialog.edit("period", "year", 2);
                dialog.edit("effectivedate", d("2023-06-01"), 2);
                dialog.edit("expirydate", d("2023-08-31"), 2);
            },
            () -> {
                dialog.edit("effectivedate", d("2024-02-01"), 2);
                dialog.edit("expirydate", d("2024-12-31"), 2);
            },
            () -> {
                dialog.edit("effectivedate", d("2024-01-01"), 2);
                dialog.edit("isverify", true, 0);
            },
            () -> {
                dialog.edit("hdrate", 0.5, 0);
                dialog.edit("period", "month", 0);
            },
            () -> {
                dialog.edit("period", "year", 0);
                dialog.edit("expirydate", d("2022-12-31"), 1);
            }};
        for (int i = 0; i < expected.length; i++) {
            dialog.invokeOperation("submit");
            if (dialog.hasPendingConfirm()) {
                dialog.answer(MessageBoxResult.Yes);
            }
            assertEquals(expected[i], last(dialog));
            assertFalse(dialog.isClosed());
            if (i < fixes.length) {
                fixes[i].run();
            }
        }
        assertEquals(2, parent.getModel().getEntryRowCount("yhsentity"));
        dialog.edit("expirydate", d("2022-06-30"), 1);
        dialog.edit("period", "halfyear", 1);
        dialog.invokeOperation("submit");
        assertTrue(dialog.isClosed());
        assertEquals(3, parent.getModel().getEntryRowCount("yhsentity"));
    }
}
