/*
 * Drives the tax category dialogs of a taxpayer record through a hosted view, the way a user meets
 * them. parent() builds and saves a China taxpayer record with one enabled card and entry rows
 * given as field/value pairs, then opens it for edit. dialog() selects that card's row, which
 * opens the dialog as a child view. The tests edit the dialog, submit it and answer any
 * confirmation, then read the parent's rows, card fields and page cache to see what was written
 * back. submitted() covers refused submits by returning only the last message, with the dialog
 * still open.
 */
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.common.util.DateUtils;

/** The tax category dialogs, opened from a saved taxpayer record as its card selection opens them. */
public class TaxCategoryDialogsTest {
    @BeforeEach
    void reset() {
        // Runs before every test, so each test starts from a fresh Host that every helper below
        // saves into and opens views from.
        Host.reset();
    }

    static Date d(String text) {
        // Every date literal in these tests goes through this method, so expected values and
        // stored values compare as equal Date objects.
        return DateUtils.stringToDate(text);
    }

    /** A saved China taxpayer record with an enabled card of the tax type and the entry's rows (field, value, ...), opened for edit. */
    static BaseView parent(String taxtype, String entry, Object[]... rows) {
        DynamicObject cn = TaxInfoMainTest.china();
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", TaxInfoMainTest.org("O1", cn));
        main.set("taxationsys", cn);
        // The card row carries the tax type and enable "1"; dialog() later finds the card by its
        // tax type.
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", taxtype);
        card.set("enable", "1");
        for (Object[] values : rows) {
            DynamicObject row = main.getDynamicObjectCollection(entry).addNew();
            // Each row array holds alternating field and value entries, so {"period", "year",
            // "isverify", false} sets two fields; an array of odd length fails on values[i + 1].
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        // The record is saved before it is opened, because Host.open loads the record by its pk.
        SaveServiceHelper.save(new DynamicObject[] {main});
        return Host.open("tctb_tax_main", main.getPkValue(), OperationStatus.EDIT);
    }

    /** The user selects the card of the tax type: its dialog. */
    static BaseView dialog(BaseView parent, String taxtype) {
        // indexOf gives the position of the first card with this tax type, or -1 when there is
        // none.
        parent.selectRows("categoryentryentity", column(parent, "categoryentryentity", "taxtype").indexOf(taxtype));
        // Selecting the card opens its dialog, which the parent exposes as its child view.
        return parent.child();
    }

    static Object pk(BaseView view, String key, int row) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key, row);
        // Comparing pks rather than DynamicObject instances keeps the assertions independent of
        // how the model loads references; an empty field gives null.
        return v == null ? null : v.getPkValue();
    }

    static String last(BaseView view) {
        // Throws when there are no messages, so callers only use it after an action that is
        // expected to show one.
        return view.messages().get(view.messages().size() - 1);
    }

    /** The card's dialog submitted as opened: its last message (null for none); the dialog stays open. */
    static String submitted(String taxtype, String entry, Object[]... rows) {
        BaseView dialog = dialog(parent(taxtype, entry, rows), taxtype);
        dialog.invokeOperation("submit");
        // A dialog submitted unchanged is expected to refuse and stay open; a null result
        // therefore means it refused without a message.
        assertFalse(dialog.isClosed());
        return dialog.messages().isEmpty() ? null : last(dialog);
    }

    static Object rate(String number, String start, String end) {
        // Only the end date is null-guarded, so a null end leaves endtime unset and the rate
        // open-ended; the pk is returned.
        return save("tpo_zspm", "number", number, "name", "征收品目" + number, "starttime", d(start), "endtime", end == null ? null : d(end));
    }

    static Object item(Object rate, String name, String from, String to) {
        // Saves a sub-item under the rate with its own validity range and returns its pk.
        return save("tpo_zszm", "parent", ref("tpo_zspm", rate), "projectname", name, "validfrom", d(from), "expired", d(to));
    }

    // ---- stamp duty ----

    /** A stamp-duty table from the start (open when end is null) with one item of the number; the item's pk. */
    static Object yhsItem(String start, String end, String number) {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrate");
        table.set("startdate", d(start));
        table.set("enddate", end == null ? null : d(end));
        // The table gets one empty entry row, which is saved so that the entry row has a pk.
        table.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {table});
        // The item is saved under the same id as that entry row and points back to the table
        // through taxrange. The table's start and end dates therefore bound the item's range.
        return save("tpo_tcsd_taxrate_entry", "id", table.getDynamicObjectCollection("entryentity").get(0).getPkValue(),
                "number", number, "name", "品目" + number, "taxrange", table, "isleaf", true);
    }

    static Object[] yhsRow(Object item, String start, String end, String period) {
        // Declare type is fixed to aqsb and isverify to false; the end date is not null-guarded,
        // so every stamp-duty row needs one.
        return new Object[] {"taxrate", ref("tpo_tcsd_taxrate_entry", item), "declaretype", "aqsb", "period", period,
                "effectivedate", d(start), "expirydate", d(end), "isverify", false};
    }

    /** Copy-in, zszm lock, F7s, and a submit that writes the rows, the card and the change flag back. */
    @Test
    void stampDutyRowsAreCopiedInAndWrittenBack() {
        // old's table ends on 2022-06-30 and item's table starts on 2022-07-01 with no end, so
        // only item is current.
        Object old = yhsItem("2018-01-01", "2022-06-30", "0101");
        Object item = yhsItem("2022-07-01", null, "0102");
        // The sub-item's parent rate has the number 0102, the same as item. The zszm F7 below
        // expects exactly one listed record.
        Object sub = save("tpo_zszm", "number", "010201", "parent", ref("tpo_zspm", save("tpo_zspm", "number", "0102")));
        // A second entry, numbered 01, in item's table, saved without isleaf; the taxrate F7 below
        // must leave it out.
        save("tpo_tcsd_taxrate_entry", "number", "01", "taxrange", ref("tpo_tcsd_taxrate_entry", item).get("taxrange"));
        BaseView parent = parent("yhs", "yhsentity", yhsRow(old, "2021-01-01", "2021-12-31", "season"),
                yhsRow(item, "2023-01-01", "2023-12-31", "year"));

        BaseView dialog = dialog(parent, "yhs");
        // Rows are copied into the dialog in the parent's order.
        assertEquals(Arrays.asList(old, item), Arrays.asList(pk(dialog, "taxrate", 0), pk(dialog, "taxrate", 1)));
        assertEquals(d("2023-12-31"), dialog.getModel().getValue("expirydate", 1));
        // Every copied row gets a non-empty tempid.
        assertFalse(dialog.getModel().getEntryEntity("entryentity").get(0).getString("tempid").isEmpty());
        // No tax type change is recorded until the user changes something.
        assertNull(dialog.getPageCache().get("taxtypechange"));
        FieldEdit zszm = dialog.getControl("zszm");
        // zszm is locked on row 0, which uses old, and editable on row 1, which uses item.
        assertEquals(Arrays.asList(false, true), Arrays.asList(zszm.isEnable(0), zszm.isEnable(1)));

        dialog.clickRow("entryentity", 1);
        ListShowParameter items = dialog.f7("taxrate");
        // The F7 opened from row 1 preselects that row's item and lists only item. It leaves out
        // old, whose table has ended, and the entry numbered 01.
        assertEquals(item, items.getSelectedRow());
        assertEquals(Collections.singletonList(item), listed("tpo_tcsd_taxrate_entry", items.getListFilterParameter().getQFilters()));
        assertEquals(1, listed("tpo_zszm", dialog.f7("zszm").getListFilterParameter().getQFilters()).size());

        dialog.edit("expirydate", d("2024-12-15"), 1);
        // Row 1's period is year, so 2024-12-15 snaps to the last day of that year, 2024-12-31.
        assertEquals(d("2024-12-31"), dialog.getModel().getValue("expirydate", 1));
        dialog.edit("zszm", sub, 1);
        // enablegroup is the dialog's copy of the card's enable flag; it reaches the parent only
        // through the submit.
        dialog.edit("enablegroup", "0");
        dialog.invokeOperation("submit");
        // This submit asks for confirmation first. Yes closes the dialog and writes the rows, the
        // card's enable and taxtypechange back to the parent.
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.isClosed());
        assertEquals(d("2024-12-31"), parent.getModel().getEntryEntity("yhsentity").get(1).getDate("expirydate"));
        assertEquals(sub, parent.getModel().getEntryEntity("yhsentity").get(1).getDynamicObject("zszm").getPkValue());
        // Row 0 is written back unchanged, still pointing at old.
        assertEquals(old, parent.getModel().getEntryEntity("yhsentity").get(0).getDynamicObject("taxrate").getPkValue());
        assertEquals("0", parent.getModel().getValue("enable", column(parent, "categoryentryentity", "taxtype").indexOf("yhs")));
        assertEquals("yhs", parent.getPageCache().get("taxtypechange"));
    }

    /** Deleting copied rows and narrowing their ranges ask first; Cancel restores the row, Yes goes on. */
    @Test
    void stampDutyAsksBeforeDeletingOrNarrowingCopiedRows() {
        Object item = yhsItem("2022-07-01", null, "0102");
        BaseView parent = parent("yhs", "yhsentity", yhsRow(item, "2023-01-01", "2023-12-31", "season"),
                yhsRow(item, "2024-01-01", "2024-12-31", "season"), yhsRow(item, "2025-01-01", "2025-12-31", "season"));
        BaseView dialog = dialog(parent, "yhs");

        dialog.invokeOperation("newentry");
        dialog.selectRows("entryentity", 3);
        // A row added in the dialog is deleted without a question, so the count goes back to the
        // three copied rows.
        dialog.invokeOperation("deleteentry");
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.selectRows("entryentity", 0);
        dialog.invokeOperation("deleteentry");
        // Deleting copied row 0 asks first; Cancel keeps all three rows.
        dialog.answer(MessageBoxResult.Cancel);
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.invokeOperation("deleteentry");
        dialog.answer(MessageBoxResult.Yes);
        // Row 0 is gone, so the 2025 row is now at index 1; deleting it leaves only the 2024 row.
        dialog.selectRows("entryentity", 1);
        dialog.invokeOperation("deleteentry");
        dialog.answer(MessageBoxResult.Yes);
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(d("2024-01-01"), dialog.getModel().getValue("effectivedate", 0));
        // A deletion alone is enough to record the tax type change.
        assertEquals("yhs", dialog.getPageCache().get("taxtypechange"));

        // Moving the start of a copied row later, from 2024-01-01 to 2024-03-10, makes submit ask
        // before narrowing it.
        dialog.edit("effectivedate", d("2024-03-10"), 0);
        dialog.invokeOperation("submit");
        assertTrue(dialog.hasPendingConfirm());
        dialog.answer(MessageBoxResult.Cancel);
        // Cancel puts the row's original start back.
        assertEquals(d("2024-01-01"), dialog.getModel().getValue("effectivedate", 0));
        dialog.edit("effectivedate", d("2024-04-10"), 0);
        dialog.edit("expirydate", d("2024-12-31"), 0);
        dialog.invokeOperation("submit");
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.isClosed());
        // The period is season, so 2024-04-10 was snapped to the first day of its quarter,
        // 2024-04-01, before the write-back.
        assertEquals(d("2024-04-01"), parent.getModel().getEntryEntity("yhsentity").get(0).getDate("effectivedate"));
        assertEquals(1, parent.getModel().getEntryRowCount("yhsentity"));
    }

    /** Every submit check, with its message, leaves the dialog open and the parent as it was. */
    @Test
    void stampDutySubmitChecks() {
        Object old = yhsItem("2018-01-01", "2022-06-30", "0101");
        Object item = yhsItem("2022-07-01", null, "0102");
        BaseView parent = parent("yhs", "yhsentity", yhsRow(item, "2023-01-01", "2023-12-31", "year"),
                yhsRow(old, "2021-01-01", "2021-12-31", "year"));
        BaseView dialog = dialog(parent, "yhs");
        dialog.invokeOperation("newentry");
        // A new row has no taxrate yet, so its zszm F7 is refused with a message instead of
        // opening.
        assertNull(dialog.f7("zszm"));
        assertEquals("请先选择征收品目。", last(dialog));

        // The expected messages in order. Submit i must show expected[i], and fixes[i] then clears
        // that failure and exposes the next one.
        String[] expected = {"第3行征收品目不能为空。第3行有效期起不能为空。第3行有效期止不能为空。",
            "第3行：税收品目品目0102与第1行的有效期重叠。",
            "第3行：缴纳期限为年，有效期起须为期初第一天，有效期止须为期末最后一天。",
            "第1行：请录入税收品目品目0102的核定比例。",
            "第1行征收品目“品目0102”的缴纳期限应为季或为年。",
            "第2行征收品目品目0101有效期范围不在税目表生效范围内，请重新选择或修改有效起止时间。"};
        // Trace of the fixes: row 2 gets 2023-06-01..08-31, which overlaps row 0's 2023; then
        // 2024-02-01..12-31, which fails the year rule because the start is not January 1. Then
        // the start becomes 2024-01-01 and isverify is set on row 0, which now needs an hdrate.
        // Then hdrate 0.5 and period month, which is not a season or a year. Last, period year
        // again and old's row extended to 2022-12-31, past its table's end of 2022-06-30.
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
            // When a submit first asks for confirmation, Yes lets it go on to the check under
            // test.
            if (dialog.hasPendingConfirm()) {
                dialog.answer(MessageBoxResult.Yes);
            }
            assertEquals(expected[i], last(dialog));
            assertFalse(dialog.isClosed());
            if (i < fixes.length) {
                fixes[i].run();
            }
        }
        // None of the refused submits reached the parent.
        assertEquals(2, parent.getModel().getEntryRowCount("yhsentity"));
        // Ending old's row on its table's last day, 2022-06-30, with a half-year period passes
        // every check; the submit then closes without a question.
        dialog.edit("expirydate", d("2022-06-30"), 1);
        dialog.edit("period", "halfyear", 1);
        dialog.invokeOperation("submit");
        assertTrue(dialog.isClosed());
        assertEquals(3, parent.getModel().getEntryRowCount("yhsentity"));
    }

    // ---- other fees ----

    static Object[] qtsfRow(Object rate, Object item, String period, String start, String end) {
        // Sub-item and end date may be null. The period goes in as given and can be null.
        return new Object[] {"collectrate", ref("tpo_zspm", rate), "collectitem", item == null ? null : ref("tpo_zszm", item),
            "taxperiod", period, "effectivestart", d(start), "effectiveend", end == null ? null : d(end)};
    }

    /** Copy-in, the sub-item F7, the rate and period rules, date snapping and the write-back. */
    @Test
    void otherFeeRowsAreCopiedInAndWrittenBack() {
        Object rate = rate("0096", "2020-01-01", null);
        Object a = item(rate, "甲", "2020-01-01", "2030-12-31");
        Object b = item(rate, "乙", "2020-01-01", "2030-12-31");
        // A sub-item with no name; the F7 below must leave it out.
        item(rate, null, "2020-01-01", "2030-12-31");
        BaseView parent = parent("qtsf", "qtsfentity", qtsfRow(rate, a, "month", "2023-01-01", "2025-12-31"));
        BaseView dialog = dialog(parent, "qtsf");
        assertEquals(Arrays.asList(rate, a, "month"), Arrays.asList(pk(dialog, "collectrate", 0), pk(dialog, "collectitem", 0),
                dialog.getModel().getValue("taxperiod", 0)));
        assertNull(dialog.getPageCache().get("taxtypechange"));
        // Only the named sub-items a and b of the row's rate are listed.
        assertEquals(Arrays.asList(a, b), listed("tpo_zszm", dialog.f7("collectitem", 0).getListFilterParameter().getQFilters()));

        dialog.invokeOperation("newentry");
        dialog.edit("collectrate", rate, 1);
        // Choosing the rate fills in month as the row's default period.
        assertEquals("month", dialog.getModel().getValue("taxperiod", 1));
        dialog.edit("taxperiod", "year", 1);
        // Year is refused for this rate with a message, and the period falls back to month.
        assertEquals(Arrays.asList("此征收品目不能选择按年申报。", "month"), Arrays.asList(last(dialog), dialog.getModel().getValue("taxperiod", 1)));
        dialog.edit("collectitem", b, 1);
        dialog.edit("effectivestart", d("2023-01-15"), 1);
        dialog.edit("effectiveend", d("2023-12-10"), 1);
        // The dates snap to whole months: 2023-01-15 becomes 2023-01-01 and 2023-12-10 becomes
        // 2023-12-31.
        assertEquals(Arrays.asList(d("2023-01-01"), d("2023-12-31")),
                Arrays.asList(dialog.getModel().getValue("effectivestart", 1), dialog.getModel().getValue("effectiveend", 1)));
        dialog.edit("collectrate", rate(("0300"), "2020-01-01", null), 1);
        // Switching the rate clears a sub-item that belongs to the old rate.
        assertNull(dialog.getModel().getValue("collectitem", 1));
        dialog.edit("collectrate", rate, 1);
        dialog.edit("collectitem", b, 1);
        dialog.edit("enablegroup", "0");

        dialog.invokeOperation("submit");
        assertTrue(dialog.isClosed());
        // column() gives the values as strings, so they are turned into Long to compare with the
        // saved pks.
        assertEquals(Arrays.asList(a, b), column(parent, "qtsfentity", "collectitem").stream().map(Long::valueOf)
                .collect(java.util.stream.Collectors.toList()));
        assertEquals(d("2023-12-31"), parent.getModel().getValue("effectiveend", 1));
        assertEquals("0", parent.getModel().getValue("enable", column(parent, "categoryentryentity", "taxtype").indexOf("qtsf")));
        assertEquals("qtsf", parent.getPageCache().get("taxtypechange"));
    }

    /** Each submit check: order, the rate's and the sub-item's ranges, the period, required fields, duplicates. */
    @Test
    void otherFeeSubmitChecks() {
        // This rate ends on 2024-12-31, so any row with an open end falls outside it.
        Object other = rate("0300", "2020-01-01", "2024-12-31");
        Object rate = rate("0096", "2020-01-01", null);
        Object a = item(rate, "甲", "2020-01-01", "2030-12-31");
        Object b = item(rate, "乙", "2020-01-01", "2030-12-31");
        // This sub-item ends on 2023-12-31, so an open-ended row falls outside it.
        Object shortItem = item(rate, "丁", "2020-01-01", "2023-12-31");
        // This rate is saved under the fixed id ZspmConstant.ID_CZLJCLF_ZPSM, which has its own
        // overlap message that names the sub-item.
        Object refuse = save("tpo_zspm", "id", ZspmConstant.ID_CZLJCLF_ZPSM, "number", "0201", "starttime", d("2020-01-01"));
        Object c = item(refuse, "丙", "2020-01-01", "2030-12-31");
        assertEquals("第1行。有效期止不能早于有效期起。", submitted("qtsf", "qtsfentity", qtsfRow(other, null, null, "2023-05-01", "2023-04-30")));
        assertEquals("1的有效期起止不在“税务政策运维>征收品目”有效期起止的范围内。",
                submitted("qtsf", "qtsfentity", qtsfRow(other, null, null, "2023-01-01", null)));
        // A season period needs quarter bounds; 2023-02-01 is not the first day of a quarter.
        assertEquals("第1行：缴纳期限为季，有效期起须为期初第一天，有效期止须为期末最后一天。",
                submitted("qtsf", "qtsfentity", qtsfRow(other, null, "season", "2023-02-01", "2023-06-30")));
        assertEquals("1的有效期起止不在征收子目的有效期起止范围内。",
                submitted("qtsf", "qtsfentity", qtsfRow(rate, shortItem, "month", "2023-01-01", null)));
        // Rate 0096 has sub-items, so a row without one is refused.
        assertEquals("请按要求填写第1行：征收子目。", submitted("qtsf", "qtsfentity", qtsfRow(rate, null, "month", "2023-01-01", null)));
        assertEquals("在同一有效期起止范围内，存在两个或以上相同的“征收品目0096”与子目“甲”的组合记录。", submitted("qtsf", "qtsfentity",
                qtsfRow(rate, a, "month", "2023-01-01", "2025-12-31"), qtsfRow(rate, a, "month", "2024-01-01", "2024-12-31")));
        // Different sub-items of one rate may overlap in time, but only when they have the same
        // period.
        assertEquals("征收品目0096征收子目有效期交集时缴纳期限需统一，请修改。", submitted("qtsf", "qtsfentity",
                qtsfRow(rate, a, "month", "2023-01-01", "2025-12-31"), qtsfRow(rate, b, "season", "2024-01-01", "2024-12-31")));
        assertEquals("城镇垃圾处理费的征收子目“丙”有效期存在交集，请修改。", submitted("qtsf", "qtsfentity",
                qtsfRow(refuse, c, null, "2023-01-01", "2025-12-31"), qtsfRow(refuse, c, null, "2023-01-01", "2023-12-31")));
        // A second rate numbered 0096 with no range, and an item with no range, so only the row's
        // missing start can fail.
        Object open = rate("0096", null, null);
        assertEquals("请按要求填写第1行：有效期起。", submitted("qtsf", "qtsfentity",
                qtsfRow(open, item(open, "戊", null, null), "month", null, "2023-12-31")));
    }

    // ---- consumption tax ----

    static Object[] xfsRow(Object item, String period, String start, String end) {
        return new Object[] {"xfstaxitemrate", ref("tpo_tcct_taxrateentry", item), "xfsperiod", period,
            "xfsstartdate", d(start), "xfsenddate", end == null ? null : d(end)};
    }

    static Object xfsItem(Object... points) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("tpo_tcct_taxrateentry");
        for (Object point : points) {
            // Each point is added as a row of the taxpoint collection, with the point referenced
            // through fbasedataid.
            item.getDynamicObjectCollection("taxpoint").addNew().set("fbasedataid", ref("tpo_tcct_taxpoint", point));
        }
        SaveServiceHelper.save(new DynamicObject[] {item});
        return item.getPkValue();
    }

    static List<Object> points(BaseView view, String key, int row) {
        // Reads a multi-select field as the list of the pks of its points, in row order.
        return ((DynamicObjectCollection) view.getModel().getValue(key, row)).stream()
                .map(p -> p.getDynamicObject("fbasedataid").getPkValue()).collect(java.util.stream.Collectors.toList());
    }

    /** Copy-in with the defaults, the tax point F7 and default, and the write-back with the card's deadline. */
    @Test
    void consumptionTaxRowsAreCopiedInAndWrittenBack() {
        Object p1 = save("tpo_tcct_taxpoint", "number", "01");
        Object p2 = save("tpo_tcct_taxpoint", "number", "02");
        Object p3 = save("tpo_tcct_taxpoint", "number", "03");
        Object i1 = xfsItem(p1, p2);
        Object i2 = xfsItem(p3);
        BaseView parent = parent("xfs", "xfsentity", xfsRow(i1, "aysb", "2023-01-01", null));
        // The row keeps only p1 of i1's two points.
        parent.edit("taxpoint", new Object[] {p1}, 0);
        BaseView dialog = dialog(parent, "xfs");
        // Copy-in fills the dialog's deadline with aysb and the row's datasource with "2". It also
        // maps xfsstartdate to startdate and keeps the row's one point.
        assertEquals(Arrays.asList("aysb", "2", d("2023-01-01"), Collections.singletonList(p1)), Arrays.asList(
                dialog.getModel().getValue("deadline"), dialog.getModel().getValue("datasource", 0),
                dialog.getModel().getValue("startdate", 0), points(dialog, "taxpoint", 0)));
        // The taxpoint F7 lists all points of the row's item, not only the one selected.
        assertEquals(Arrays.asList(p1, p2), listed("tpo_tcct_taxpoint", dialog.f7("taxpoint", 0).getListFilterParameter().getQFilters()));

        dialog.invokeOperation("newentry");
        assertNull(dialog.f7("taxpoint", 1));
        assertEquals("请先选择税目。", last(dialog));
        dialog.edit("xfstaxitemrate", i2, 1);
        // i2 has exactly one point, p3, which becomes the default.
        assertEquals(Collections.singletonList(p3), points(dialog, "taxpoint", 1));
        dialog.edit("startdate", d("2023-04-01"), 1);
        dialog.edit("xfsperiod", "ajsb", 1);
        dialog.invokeOperation("submit");
        assertTrue(dialog.isClosed());
        // The dialog's startdate goes back to the parent as xfsstartdate, and the dialog's
        // deadline goes to the card.
        assertEquals(Arrays.asList(Collections.singletonList(p1), Collections.singletonList(p3), d("2023-04-01"), "aysb"),
                Arrays.asList(points(parent, "taxpoint", 0), points(parent, "taxpoint", 1), parent.getModel().getValue("xfsstartdate", 1),
                        parent.getModel().getValue("deadline", column(parent, "categoryentryentity", "taxtype").indexOf("xfs"))));
        assertEquals("xfs", parent.getPageCache().get("taxtypechange"));
    }

    /** Each submit check: rows required, order, month and quarter bounds, overlap and continuity per item. */
    @Test
    void consumptionTaxSubmitChecks() {
        // An item with no tax points is enough here, because these checks only look at rows and
        // dates.
        Object i1 = xfsItem();
        assertEquals("至少有一条税目信息。", submitted("xfs", "xfsentity"));
        // Each case is {message, period, start, end}: aysb needs month bounds and ajsb needs
        // quarter bounds. An empty period gives no message, yet the dialog still stays open.
        String[][] cases = {
            {"有效期起的时间不能大于有效期止的时间。", "aysb", "2023-05-01", "2023-04-30"},
            {"有效期起必须为月的第一天。", "aysb", "2023-05-02", null},
            {"有效期止必须是月的最后一天或为空。", "aysb", "2023-05-01", "2023-05-30"},
            {"有效期起必须为季度的第一天。", "ajsb", "2023-05-01", null},
            {"有效期止必须是季度的最后一天或为空。", "ajsb", "2023-04-01", "2023-05-31"},
            {null, "", "2023-04-01", null}};
        for (String[] c : cases) {
            assertEquals(c[0], submitted("xfs", "xfsentity", xfsRow(i1, c[1], c[2], c[3])));
        }
        // An open-ended row followed by a later row of the same item overlaps it.
        assertEquals("同一税目，存在多条数据时，有效期需要连续且不存在交集。", submitted("xfs", "xfsentity",
                xfsRow(i1, "aysb", "2023-01-01", null), xfsRow(i1, "aysb", "2023-06-01", "2023-12-31")));
        // The gap in April, between a row ending on 03-31 and one starting on 05-01, breaks
        // continuity.
        assertEquals("同一税目，存在多条数据时，有效期需要连续且不存在交集。", submitted("xfs", "xfsentity",
                xfsRow(i1, "aysb", "2023-01-01", "2023-03-31"), xfsRow(i1, "aysb", "2023-05-01", null)));
        // The rows are out of order but continuous once sorted by start (Jan–Mar, Apr–Jun, Jul
        // onward), so the submit is accepted.
        BaseView unordered = dialog(parent("xfs", "xfsentity", xfsRow(i1, "aysb", "2023-01-01", "2023-03-31"),
                xfsRow(i1, "aysb", "2023-07-01", null), xfsRow(i1, "aysb", "2023-04-01", "2023-06-30")), "xfs");
        unordered.invokeOperation("submit");
        assertTrue(unordered.isClosed());
    }

    // ---- personal income tax ----

    static Object[] grsdsRow(Object rate, String start, String end) {
        // A null rate leaves the field empty; the end date may be null.
        return new Object[] {"grsdscollectrate", rate == null ? null : ref("tpo_zspm", rate), "grsdseffectivestart", d(start),
            "grsdseffectiveend", end == null ? null : d(end)};
    }

    /** Copy-in, date snapping and the write-back with the card's enable. */
    @Test
    void personalIncomeTaxRowsAreCopiedInAndWrittenBack() {
        Object rate = rate("0500", "2019-01-01", null);
        BaseView parent = parent("grsds", "grsdsentity", grsdsRow(rate, "2023-01-01", null));
        BaseView dialog = dialog(parent, "grsds");
        // The parent's grsdscollectrate and grsdseffectivestart come in as the dialog's
        // collectrate and effectivestart.
        assertEquals(Arrays.asList(rate, d("2023-01-01")), Arrays.asList(pk(dialog, "collectrate", 0), dialog.getModel().getValue("effectivestart", 0)));
        assertNull(dialog.getPageCache().get("taxtypechange"));

        dialog.edit("effectiveend", d("2023-12-10"), 0);
        dialog.edit("enablegroup", "0");
        dialog.invokeOperation("submit");
        assertTrue(dialog.isClosed());
        // 2023-12-10 snaps to the last day of its month, 2023-12-31.
        assertEquals(d("2023-12-31"), parent.getModel().getValue("grsdseffectiveend", 0));
        assertEquals("0", parent.getModel().getValue("enable", column(parent, "categoryentryentity", "taxtype").indexOf("grsds")));
        assertEquals("grsds", parent.getPageCache().get("taxtypechange"));
    }

    /** Each submit check: order, the rate's range, the required rate, duplicates. */
    @Test
    void personalIncomeTaxSubmitChecks() {
        Object rate = rate("0500", "2019-01-01", null);
        Object ended = rate("0501", "2019-01-01", "2022-12-31");
        assertEquals("第1行：有效期止不能早于有效期起。", submitted("grsds", "grsdsentity", grsdsRow(rate, "2023-05-01", "2023-04-30")));
        // The rate ends on 2022-12-31, so an open-ended row starting in 2023 falls outside it.
        assertEquals("1的有效期起止不在“税务政策运维>征收品目”有效期起止的范围内。", submitted("grsds", "grsdsentity", grsdsRow(ended, "2023-01-01", null)));
        assertEquals("请按要求填写第1行：征收品目。", submitted("grsds", "grsdsentity", grsdsRow(null, "2023-01-01", null)));
        assertEquals("在同一有效期起止范围内，存在两个或以上相同的“征收品目0500”记录。", submitted("grsds", "grsdsentity",
                grsdsRow(rate, "2023-01-01", null), grsdsRow(rate, "2023-06-01", "2023-12-31")));
        // With a rate that has no range, the only failure left is the missing start.
        assertEquals("请按要求填写第1行：有效期起。", submitted("grsds", "grsdsentity", grsdsRow(rate("0502", null, null), null, "2023-12-31")));
    }

    /** A refused submit leaves the card's fields on the parent as they were. */
    @Test
    void refusedSubmitLeavesTheCardAsItWas() {
        Object rate = rate("0500", "2019-01-01", null);
        // Every case has its start after its end, so each submit is refused.
        Object[][] cases = {{"qtsf", "qtsfentity", qtsfRow(rate, null, null, "2023-05-01", "2023-04-30")},
            {"grsds", "grsdsentity", grsdsRow(rate, "2023-05-01", "2023-04-30")},
            {"xfs", "xfsentity", xfsRow(xfsItem(), "aysb", "2023-05-01", "2023-04-30")}};
        for (Object[] c : cases) {
            BaseView parent = parent((String) c[0], (String) c[1], (Object[]) c[2]);
            int card = column(parent, "categoryentryentity", "taxtype").indexOf(c[0]);
            // The card's enable and deadline are read before the dialog changes its own copies.
            List<Object> before = Arrays.asList(parent.getModel().getValue("enable", card), parent.getModel().getValue("deadline", card));
            BaseView dialog = dialog(parent, (String) c[0]);
            dialog.edit("enablegroup", "0");
            if ("xfs".equals(c[0])) {
                // Only the consumption dialog has a deadline to change.
                dialog.edit("deadline", "ajsb");
            }
            dialog.invokeOperation("submit");
            assertFalse(dialog.isClosed());
            assertEquals(before, Arrays.asList(parent.getModel().getValue("enable", card), parent.getModel().getValue("deadline", card)));
        }
    }

    // ---- aptitude card ----

    /** The aptitude card's edit control shows that row in the dialog; OK writes it back into that row only. */
    @Test
    void aptitudeEditWritesBackIntoItsRow() {
        // Two aptitude rows; only the second one sets apitudetype.
        BaseView parent = parent("zzs", "apitudeentryentity", new Object[] {"certificateno", "C-1"},
                new Object[] {"certificateno", "C-2", "apitudetype", "2"});
        parent.clickRow("apitudeentryentity", 1);
        // The card's edit control opens the dialog for the row clicked just before.
        parent.click("apicardentryflex1");
        BaseView dialog = parent.child();
        assertEquals(Arrays.asList("C-2", "2"), Arrays.asList(dialog.getModel().getValue("certificateno"), dialog.getModel().getValue("apitudetype")));
        dialog.edit("certificateno", "C-2-edited");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // OK changes row 1 only, and row 0 keeps C-1.
        assertEquals(Arrays.asList("C-1", "C-2-edited"), column(parent, "apitudeentryentity", "certificateno"));
        assertEquals("2", parent.getModel().getValue("apitudetype", 1));
    }
}
