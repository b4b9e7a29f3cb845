/*
 * Tests the match-rule form, whose relation rows (matchrelateentry) pair a source and a target
 * bill type and hold a subentry of condition rows (matchcditsubentry) with field pairs. setUp
 * saves BT1 over the source bill, BT2 over the record bill, a write-off type holding both, and a
 * fresh form. relation() then builds the usual state. The steps must run in order (type, relation
 * row, both bill types, condition rows) because the plugin refuses pickers and condition rows that
 * lack any of these.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class MatchRuleEditPluginTest {
    private DynamicObject rec;
    private DynamicObject bt1;
    private DynamicObject bt2;
    private DynamicObject type;
    private BaseView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        Host.reset();
        rec = bill(REC, "核销记录");
        bt1 = billType("BT1", bill(SRC, "源单"), "1");
        bt2 = billType("BT2", rec, "1");
        type = wfType(rec, bt1, bt2);
        view = Host.open("tctb_wf_matchrule");
        model = view.getModel();
    }

    /** The type chosen and one relation row bt1 -> bt2 with the given number of condition rows. */
    private void relation(int conditions) {
        view.edit("writeofftype", type.getPkValue());
        view.invokeOperation("newentry");
        view.edit("srcbilltype", bt1.getPkValue(), 0);
        view.edit("targetbilltype", bt2.getPkValue(), 0);
        for (int i = 0; i < conditions; i++) {
            // The condition rows go under relation row 0; with zero, the relation row has no
            // conditions.
            view.invokeOperation("newentry_a");
        }
    }

    @Test
    void fieldPickersWriteTheChosenFieldsOnTheConditionRow() {
        relation(1);
        view.click("srcbillfieldname");
        assertEquals("选择“源单”字段", view.child().getFormShowParameter().getCaption());
        pick(view, "amount");
        view.click("targetbillfieldname");
        pick(view, "entry.wfamount");
        // The two zeros address the first condition row under the first relation row.
        assertEquals("金额", model.getValue("srcbillfieldname", 0, 0));
        assertEquals("amount", model.getValue("srcbillfieldkey", 0, 0));
        assertEquals("核销金额", model.getValue("targetbillfieldname", 0, 0));
        assertEquals("entry.wfamount", model.getValue("targetbillfieldkey", 0, 0));

        // Clearing the name sets the key to null, not to an empty string.
        view.edit("srcbillfieldname", "", 0, 0);
        assertNull(model.getValue("srcbillfieldkey", 0, 0));
    }

    @Test
    void aSavedPresetRuleOpensWithItsRowButtonsOff() {
        // A rule saved with ispreset true opens in edit status with the row buttons disabled.
        Object pk = save("tctb_wf_matchrule", "ispreset", true).getPkValue();
        BaseView opened = Host.open("tctb_wf_matchrule", pk, OperationStatus.EDIT);
        assertFalse(((Control) opened.getControl("newentry")).isEnable());
        assertFalse(((Control) opened.getControl("deleteentry_a")).isEnable());
    }

    @Test
    void pickersAndConditionRowsNeedTheirBills() {
        // With no type and no relation row, the picker click and the F7 are both refused, each
        // with its own message; a refused F7 returns null.
        view.click("srcbillfieldname");
        assertNull(view.f7("srcbilltype"));
        assertEquals(List.of("请先选中匹配关系。", "请先选择核销类别。"), view.messages());
        DynamicObject off = billType("BT3", rec, "0");
        view.edit("writeofftype", wfType(rec, bt1, bt2, off).getPkValue());
        // BT3 belongs to the type but is disabled ("0"), so the target F7 filters pass only BT1
        // and BT2.
        assertEquals(pks(bt1, bt2), ids("tctb_wf_billtype", view.f7("targetbilltype").getListFilterParameter().getQFilters()));

        // There are three attempts to add condition rows: with neither bill type, with only the
        // target, and with only the source after the target is cleared. Each is refused with its
        // own message, and no condition row is added.
        view.invokeOperation("newentry");
        view.invokeOperation("newentry_a");
        view.edit("targetbilltype", bt2.getPkValue(), 0);
        view.invokeOperation("newentry_a");
        view.edit("srcbilltype", bt1.getPkValue(), 0);
        view.edit("targetbilltype", null, 0);
        view.invokeOperation("newentry_a");
        assertEquals(List.of("请先选择匹配关系分录的源单据和目标单据。", "请先选择匹配关系分录的源单据。",
                "请先选择匹配关系分录的目标单据。"), view.messages().subList(2, 5));
        assertEquals(0, model.getEntryRowCount("matchcditsubentry"));
    }

    @Test
    void billTypeChangesClearTheirSideAndDropTheRowsLeftEmpty() {
        relation(3);
        // Row 0 has both sides filled, row 1 only the source, and row 2 only the target.
        Object[][] rows = {{"金额", "amount", "单据id，分录id", "id,entryid"}, {"数量", "billentry.qty", "", ""},
            {"", "", "核销金额", "entry.wfamount"}};
        String[] keys = {"srcbillfieldname", "srcbillfieldkey", "targetbillfieldname", "targetbillfieldkey"};
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 4; k++) {
                model.setValue(keys[k], rows[i][k], i, 0);
            }
        }
        // Changing the target bill type clears the target fields of every row and drops row 2,
        // which has nothing left, so 3 rows become 2. Row 0 keeps its id,entryid key, recaptioned
        // for the new bill.
        view.edit("targetbilltype", billType("BT9", bill("cal_costrecord_subentity", "成本记录"), "1").getPkValue(), 0);
        assertEquals(2, model.getEntryRowCount("matchcditsubentry"));
        assertEquals("业务单据id，业务单据分录id", model.getValue("targetbillfieldname", 0, 0));
        assertEquals("id,entryid", model.getValue("targetbillfieldkey", 0, 0));

        // Changing the source bill type clears the source sides. Row 1 becomes empty and is
        // dropped, leaving 1 row, whose source name becomes "" and whose key becomes null.
        view.edit("srcbilltype", bt2.getPkValue(), 0);
        assertEquals(1, model.getEntryRowCount("matchcditsubentry"));
        assertEquals("", model.getValue("srcbillfieldname", 0, 0));
        assertNull(model.getValue("srcbillfieldkey", 0, 0));
    }

    @Test
    void aTypeWithOtherBillsIsConfirmedYesClearsCancelRestores() {
        // This type has the same bill types in a different order, so the change is accepted
        // without a confirm; the comparison ignores order.
        DynamicObject same = wfType(rec, bt2, bt1);
        relation(0);
        view.edit("description", "d");
        view.edit("writeofftype", same.getPkValue());
        assertFalse(view.hasPendingConfirm());

        // A type missing BT2 asks for confirmation. Cancel puts the previous type back and keeps
        // the relation row.
        view.edit("writeofftype", wfType(rec, bt1).getPkValue());
        view.answer(MessageBoxResult.Cancel);
        assertEquals(same.getPkValue(), ((DynamicObject) model.getValue("writeofftype")).getPkValue());
        assertEquals(1, model.getEntryRowCount("matchrelateentry"));

        // Clearing the type and answering OK resets the form, including the description and every
        // relation row.
        view.edit("writeofftype", null);
        view.answer(MessageBoxResult.OK);
        assertNull(model.getValue("description"));
        assertEquals(0, model.getEntryRowCount("matchrelateentry"));
    }
}
