/*
 * Drives the write-off rewrite rule form through simulated user actions on its view, then checks
 * the model values and the messages the form shows. Each test starts after Host.reset() with fresh
 * data built in setUp: a record bill, two bill types and a write-off type that links them. The
 * tests cover three things: adding detail rows, the field pickers and formula editor, and the
 * confirmation when the write-off type changes after rows exist.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class WfrewriteRuleEditPluginTest {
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
        // The type lists both bill types, so the picker filter checked in the second test must
        // hold exactly bt1 and bt2.
        type = wfType(rec, bt1, bt2);
        view = Host.open("tctb_wf_rewriterule");
        model = view.getModel();
    }

    @Test
    void detailRowsTakeTheRowsBillAndFieldsArePickedForTheCurrentDetailRow() {
        view.invokeOperation("newentry");
        view.invokeOperation("newentry1");
        view.edit("writeofftype", type.getPkValue());
        view.edit("wfbilltype", bt1.getPkValue(), 0);
        // This detail row is added after bt1 is set on rule row 0, so it takes bt1's bill (SRC) as
        // subrewtbill. The single message is a reminder that the identifier field is unset, and
        // the row is still added as row 1.
        view.invokeOperation("newentry1");
        assertEquals(List.of("请先选择反写单据分录中核销单据标识字段。"), view.messages());
        assertEquals(SRC, ((DynamicObject) model.getValue("subrewtbill", 1)).getString("number"));

        view.click("rewtfield");
        // The caption names the current row's bill, 源单, which is the bill behind bt1.
        assertEquals("选择“源单”字段", view.child().getFormShowParameter().getCaption());
        pick(view, "amount");
        view.click("wffield");
        pick(view, "entry.wfamount");
        // Each pick fills two fields: the display name goes into the field and the picked path
        // goes into its num twin. For example, amount gives 金额 and amount, and entry.wfamount
        // gives 核销金额 and entry.wfamount.
        assertEquals("金额", model.getValue("rewtfield", 1));
        assertEquals("amount", model.getValue("rewtfieldnum", 1));
        assertEquals("核销金额", model.getValue("wffield", 1));
        assertEquals("entry.wfamount", model.getValue("wffieldnum", 1));

        // Blanking a display name must also clear its hidden num field.
        view.edit("rewtfield", "", 1);
        view.edit("wffield", "", 1);
        assertNull(model.getValue("rewtfieldnum", 1));
        assertNull(model.getValue("wffieldnum", 1));
    }

    @Test
    void pickersNeedTheTypeAndTheFormulaEditorReturnsToTheDetailRow() {
        view.invokeOperation("newentry");
        assertNull(view.f7("wfbilltype", 0));
        view.click("wffield");
        view.click("calformula");
        view.click("rewtfield");
        // With no write-off type set, the four attempts above give three type reminders, followed
        // by a reminder to pick the current row's rewrite bill.
        assertEquals(List.of("请先录入核销类别。", "请先录入核销类别。", "请先录入核销类别。", "请先选择当前行反写单据。"),
                view.messages());
        view.edit("writeofftype", type.getPkValue());
        assertEquals(pks(bt1, bt2), ids("tctb_wf_billtype", view.f7("wfbilltype", 0).getListFilterParameter().getQFilters()));

        view.edit("wfbilltype", bt1.getPkValue(), 0);
        view.click("calformula");
        // The formula editor is opened for REC, the record bill, not for SRC, which is bt1's own
        // bill.
        assertEquals("botp_formula", view.child().getFormId());
        assertEquals(REC, view.child().getFormShowParameter().getCustomParam("entitynumber"));
        String formula = "{\"expression\":\"entry.wfamount\"}";
        // Closing the editor writes the JSON whole to calformudesc_tag and its expression to
        // calformula, both on row 0, the row the editor was opened from.
        view.closeChild(formula);
        assertEquals(formula, model.getValue("calformudesc_tag", 0));
        assertEquals("entry.wfamount", model.getValue("calformula", 0));
    }

    @Test
    void aTypeWithOtherBillsIsConfirmedYesClearsCancelRestores() {
        view.edit("writeofftype", type.getPkValue());
        view.edit("description", "d");
        view.invokeOperation("newentry");
        // While a rule row exists, switching to a type that lacks bt2 asks for confirmation, and
        // Cancel puts the earlier type back.
        view.edit("writeofftype", wfType(rec, bt1).getPkValue());
        view.answer(MessageBoxResult.Cancel);
        assertEquals(type.getPkValue(), ((DynamicObject) model.getValue("writeofftype")).getPkValue());

        // Clearing the type also asks, and OK wipes the description and every rewritebillentity
        // row.
        view.edit("writeofftype", null);
        view.answer(MessageBoxResult.OK);
        assertNull(model.getValue("description"));
        assertEquals(0, model.getEntryRowCount("rewritebillentity"));
    }
}
