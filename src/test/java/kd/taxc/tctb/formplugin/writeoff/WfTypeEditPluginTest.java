/*
 * Tests the write-off type form. Its targetobj names the record bill, and each wfbillentry row
 * picks a wfbilltype, which fills wfbill with that bill type's bill. The row's wfconf is filled
 * automatically only when exactly one enabled record config matches both the target and the row's
 * bill; otherwise it is picked through an F7 that lists the matches. Each row also holds detail
 * rows (wffieldsubentry) whose valuemethod switches between a field and a formula, plus a filter
 * condition, and both editors return JSON to the row whose index the page cache holds.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class WfTypeEditPluginTest {
    private DynamicObject src;
    private DynamicObject rec;
    private DynamicObject bt;
    private BaseView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        Host.reset();
        src = bill(SRC, "源单");
        rec = bill(REC, "核销记录");
        bt = billType("BT1", src, "1");
        view = Host.open("tctb_wf_type");
        model = view.getModel();
    }

    private DynamicObject conf(DynamicObject target, String enable) {
        // Saves a record config over the source bill for the given target, with enable "1" or "0".
        return save("tctb_wf_recordconf", "targetobj", target, "sourcebill", src, "enable", enable);
    }

    private void billRow() {
        view.edit("targetobj", rec.getPkValue());
        view.invokeOperation("newentry");
        view.edit("wfbilltype", bt.getPkValue(), 0);
    }

    private Object pk(String key) {
        // Returns null for an empty F7 value so that the assertions can compare pks directly.
        DynamicObject value = (DynamicObject) model.getValue(key, 0);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void aBillRowTakesItsBillAFreshDetailRowAndTheOnlyMatchingRecordConfig() {
        // rec has one enabled and one disabled config, and rec2 has two enabled ones. Only rec
        // therefore gets an automatic wfconf.
        DynamicObject only = conf(rec, "1");
        conf(rec, "0");
        DynamicObject rec2 = bill("rec2", "记录2");
        conf(rec2, "1");
        conf(rec2, "1");
        billRow();
        assertEquals(src.getPkValue(), pk("wfbill"));
        assertEquals(only.getPkValue(), pk("wfconf"));
        // The bill row already had one detail row, so this makes 2. A new bill type resets them to
        // one fresh row with valuemethod "0" and clears wfconf, since src2 has no config.
        view.invokeOperation("newentry_sub");
        assertEquals(2, model.getEntryRowCount("wffieldsubentry"));
        view.edit("wfbilltype", billType("BT2", bill("src2", "源单2"), "1").getPkValue(), 0);
        assertEquals(1, model.getEntryRowCount("wffieldsubentry"));
        assertEquals("0", model.getValue("valuemethod", 0));
        assertNull(pk("wfconf"));

        view.edit("wfbilltype", bt.getPkValue(), 0);
        // rec2's two candidates leave wfconf empty, and switching back to rec fills in its single
        // config again.
        view.edit("targetobj", rec2.getPkValue());
        assertNull(pk("wfconf"));
        view.edit("targetobj", rec.getPkValue());
        assertEquals(only.getPkValue(), pk("wfconf"));
    }

    @Test
    void rowsAndTheConfigPickerNeedTheStorageAndTheBill() {
        // Four refusals in order: no target for the row, no bill row for the detail row, no target
        // for the config F7, and no bill on row 0 for the row's config F7. Each adds its own
        // message.
        view.invokeOperation("newentry");
        view.invokeOperation("newentry_sub");
        assertNull(view.f7("wfconf"));
        view.edit("targetobj", rec.getPkValue());
        view.invokeOperation("newentry");
        assertNull(view.f7("wfconf", 0));
        assertEquals(List.of("请先选择“核销记录存储”。", "请先选中核销单据。", "请先选择“核销记录存储”。",
                "请先选择当前行核销单据。"), view.messages());

        view.edit("wfbilltype", bt.getPkValue(), 0);
        DynamicObject a = conf(rec, "1");
        DynamicObject b = conf(rec, "1");
        conf(rec, "0");
        conf(bill("rec2", "记录2"), "1");
        // The F7 lists only the enabled configs for rec over src, in save order. With two matches
        // nothing is filled automatically, so b is picked from the list.
        assertEquals(pks(a, b), ids("tctb_wf_recordconf", view.f7("wfconf", 0).getListFilterParameter().getQFilters()));
        view.pickInList(b.getPkValue());
        assertEquals(b.getPkValue(), pk("wfconf"));
    }

    @Test
    void conditionFormulaAndValueMethodKeepToTheirRow() {
        billRow();
        view.click("filtercondition");
        assertEquals("botp_condition", view.child().getFormId());
        // The row index is cached as a string so that the editor's close callback can write back
        // to that row.
        assertEquals("0", view.getPageCache().get("entryrowindex"));
        String condition = "{\"expression\":\"amount > 0\"}";
        // The raw JSON goes to filterconditiondesc_tag, and its expression becomes the visible
        // condition.
        view.closeChild(condition);
        assertEquals(condition, model.getValue("filterconditiondesc_tag", 0));
        assertEquals("amount > 0", model.getValue("filtercondition", 0));

        // valuemethod "1" switches to formula mode: the field name is disabled and the formula
        // caption is enabled.
        view.edit("valuemethod", "1", 0);
        assertFalse(((Control) view.getControl("wffieldname")).isEnable(0));
        assertTrue(((Control) view.getControl("wffieldformuladesc")).isEnable(0));
        view.click("wffieldformuladesc");
        assertEquals("botp_formula", view.child().getFormId());
        String formula = "{\"expression\":\"amount\",\"description\":{\"zh_CN\":\"金额\"}}";
        view.closeChild(formula);
        assertEquals(formula, model.getValue("wffieldformula_tag", 0));
        assertEquals("金额", model.getValue("wffieldformuladesc", 0));

        // Returning to "0" clears the formula and its caption and enables the field name again;
        // null disables both.
        view.edit("valuemethod", "0", 0);
        assertNull(model.getValue("wffieldformula_tag", 0));
        assertNull(model.getValue("wffieldformuladesc", 0));
        assertTrue(((Control) view.getControl("wffieldname")).isEnable(0));
        view.edit("valuemethod", null, 0);
        assertFalse(((Control) view.getControl("wffieldname")).isEnable(0));
        assertFalse(((Control) view.getControl("wffieldformuladesc")).isEnable(0));
        // A new bill type resets the filter condition on the row to empty strings.
        view.edit("wfbilltype", billType("BT2", bill("src2", "源单2"), "1").getPkValue(), 0);
        assertEquals("", model.getValue("filterconditiondesc_tag", 0));
        assertEquals("", model.getValue("filtercondition", 0));
    }
}
