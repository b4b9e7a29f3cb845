/*
 * Tests the write-off scheme form. The write-off type limits the sort rows' bill types and the
 * match rule, each sort row picks a field from its own bill type, and nomatchcondition switches
 * off the rule. setUp's type holds BT1 (enabled) and BT2 (disabled), so the pickers are expected
 * to offer only BT1.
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
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class SchemeEditPluginTest {
    private DynamicObject rec;
    private DynamicObject bt1;
    private DynamicObject type;
    private BaseView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        Host.reset();
        rec = bill(REC, "核销记录");
        bt1 = billType("BT1", bill(SRC, "源单"), "1");
        type = wfType(rec, bt1, billType("BT2", rec, "0"));
        view = Host.open("tctb_wf_scheme");
        model = view.getModel();
    }

    @Test
    void sortFieldIsPickedFromTheRowsBillAndClearedWithIt() {
        view.edit("writeofftype", type.getPkValue());
        view.invokeOperation("newentry");
        // With no bill type on the row, clicking the field name opens no dialog.
        view.click("fieldname");
        assertNull(view.child());
        view.edit("sortbilltype", bt1.getPkValue(), 0);
        view.click("fieldname");
        pick(view, "billentry.qty");
        assertEquals("数量", model.getValue("fieldname", 0));
        // The caption goes to fieldname and the key to fieldno.
        assertEquals("billentry.qty", model.getValue("fieldno", 0));

        // Typing free text drops the key to null, and clearing the row's bill type then clears the
        // name too.
        view.edit("fieldname", "qty", 0);
        assertNull(model.getValue("fieldno", 0));
        view.edit("sortbilltype", null, 0);
        assertNull(model.getValue("fieldname", 0));
    }

    @Test
    void pickersNeedTheTypeAndOfferItsEnabledBillTypesAndRules() {
        // Both F7s are refused before a type is chosen, each adding the same message.
        assertNull(view.f7("sortbilltype"));
        assertNull(view.f7("matchrule"));
        assertEquals(List.of("请先选择核销类别。", "请先选择核销类别。"), view.messages());
        // Three rules are saved: one for this type with no enable value, one for this type
        // disabled, and one for another type. Only the first must be offered.
        DynamicObject rule = save("tctb_wf_matchrule", "writeofftype", type);
        save("tctb_wf_matchrule", "writeofftype", type, "enable", "0");
        save("tctb_wf_matchrule", "writeofftype", wfType(rec, bt1));
        view.edit("writeofftype", type.getPkValue());
        // BT2 is disabled, so the sort bill-type F7 passes only BT1.
        assertEquals(pks(bt1), ids("tctb_wf_billtype", view.f7("sortbilltype").getListFilterParameter().getQFilters()));
        assertEquals(pks(rule), ids("tctb_wf_matchrule", view.f7("matchrule").getListFilterParameter().getQFilters()));
    }

    @Test
    void noMatchConditionClearsAndLocksTheRule() {
        FieldEdit rule = view.getControl("matchrule");
        // The rule is required by default. Ticking nomatchcondition clears it, disables it and
        // makes it optional, and unticking restores the enabled and required states.
        assertTrue(rule.isMustInput());
        view.edit("matchrule", save("tctb_wf_matchrule", "writeofftype", type).getPkValue());
        view.edit("nomatchcondition", true);
        assertNull(model.getValue("matchrule"));
        assertFalse(rule.isEnable());
        assertFalse(rule.isMustInput());
        view.edit("nomatchcondition", false);
        assertTrue(rule.isEnable());
        assertTrue(rule.isMustInput());
    }

    @Test
    void aTypeWithOtherBillsIsConfirmedYesClearsCancelRestores() {
        view.edit("writeofftype", type.getPkValue());
        view.edit("matchrule", save("tctb_wf_matchrule", "writeofftype", type).getPkValue());
        view.invokeOperation("newentry");
        // A type missing BT2 asks for confirmation, and Cancel keeps the old type.
        view.edit("writeofftype", wfType(rec, bt1).getPkValue());
        view.answer(MessageBoxResult.Cancel);
        assertEquals(type.getPkValue(), ((DynamicObject) model.getValue("writeofftype")).getPkValue());

        // Clearing the type and answering OK empties the match rule and removes every sort row.
        view.edit("writeofftype", null);
        view.answer(MessageBoxResult.OK);
        assertNull(model.getValue("matchrule"));
        assertEquals(0, model.getEntryRowCount("msmod_smsort"));
    }
}
