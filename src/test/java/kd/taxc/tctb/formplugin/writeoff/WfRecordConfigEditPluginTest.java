/*
 * Tests the record-config form, which maps source bill fields onto record fields in the colsmap
 * rows. Choosing the target bill fills bizapp from that bill. In each row the target column is
 * picked first and then the source column, through field trees. Formula and condition editors
 * return JSON that is stored on the row, and opening a saved config recomputes the captions from
 * the stored keys. setUp saves the record bill with a bizapp so that the fill-in can be checked.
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WfRecordConfigEditPluginTest {
    private DynamicObject src;
    private DynamicObject rec;
    private DynamicObject app;
    private BaseView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        Host.reset();
        src = bill(SRC, "源单");
        app = save("bos_devportal_bizapp", "number", "tctb");
        rec = save("bos_billmainentity", "number", REC, "name", "核销记录", "bizappid", app);
        view = Host.open("tctb_wf_recordconf");
        model = view.getModel();
    }

    @Test
    void columnsAreMappedThroughTheTreesEachTargetFieldOnce() {
        // Without a target this row is refused with the first message, so the later newentry
        // creates row 0.
        view.invokeOperation("newentry");
        view.edit("targetobj", rec.getPkValue());
        assertEquals(app.getPkValue(), ((DynamicObject) model.getValue("bizapp")).getPkValue());
        view.invokeOperation("newentry");
        view.click("sourcebillcolno");
        view.edit("sourcebill", src.getPkValue());
        // The source picker also needs the row's target column, which adds the third message.
        view.click("sourcebillcolno");
        assertEquals(List.of("请先选择“核销记录存储”。", "来源单据为空，请先选择来源单据。",
                "当前行目标业务实体名称为空，请先选择目标业务实体名称。"), view.messages());
        view.click("targetobjcolno");
        pick(view, "entry.wfamount");
        view.click("sourcebillcolno");
        // The source picker's caption names the target field already chosen on the row.
        assertEquals("选择“核销金额”字段映射", view.child().getFormShowParameter().getCaption());
        pick(view, "amount");
        // The target side keeps its caption in targetobjcolno and its key in targetobjcol; the
        // source side keeps its key in sourcebillcol and its caption in sourcebillcolno.
        assertEquals("核销金额", model.getValue("targetobjcolno", 0));
        assertEquals("amount", model.getValue("sourcebillcol", 0));
        assertEquals("金额", model.getValue("sourcebillcolno", 0));

        view.invokeOperation("newentry");
        view.click("targetobjcolno");
        // A new row's target picker leaves out fields already mapped on other rows, so each target
        // field is mapped once.
        assertFalse(keys(view).contains("entry.wfamount"));
        assertTrue(keys(view).contains("entry.wfdate"));
        view.child().click("cancel");

        // A new source bill clears the source keys but keeps the target keys. Typing a target
        // caption by hand clears its key, and a new target removes every row.
        view.edit("sourcebill", bill("other", "其他").getPkValue());
        assertNull(model.getValue("sourcebillcol", 0));
        assertEquals("entry.wfamount", model.getValue("targetobjcol", 0));
        view.edit("targetobjcolno", "核销", 0);
        assertNull(model.getValue("targetobjcol", 0));
        view.edit("targetobj", bill("rec2", "记录2").getPkValue());
        assertEquals(0, model.getEntryRowCount("colsmap"));
    }

    @Test
    void formulaAndConditionEditorsReturnTheirJsonToTheRow() {
        view.edit("targetobj", rec.getPkValue());
        view.invokeOperation("newentry");
        // The click before a source bill exists produces the only message this test expects.
        view.click("formuladesc");
        view.edit("sourcebill", src.getPkValue());
        view.click("formuladesc");
        assertEquals("botp_formula", view.child().getFormId());
        // The formula editor receives the source bill's number as entitynumber.
        assertEquals(SRC, view.child().getFormShowParameter().getCustomParam("entitynumber"));
        String formula = "{\"expression\":\"amount*2\",\"description\":{\"zh_CN\":\"金额的两倍\"}}";
        // The returned JSON is stored unchanged in formula_tag, and its zh_CN description becomes
        // the caption.
        view.closeChild(formula);
        assertEquals(formula, model.getValue("formula_tag", 0));
        assertEquals("金额的两倍", model.getValue("formuladesc", 0));

        // selectvalue "2" clears the stored formula and makes the next click open the condition
        // editor.
        view.edit("selectvalue", "2", 0);
        assertNull(model.getValue("formula_tag", 0));
        view.click("formuladesc");
        assertEquals("botp_condition", view.child().getFormId());
        view.closeChild("{\"description\":{\"zh_CN\":\"按条件取值\"}}");
        assertEquals("按条件取值", model.getValue("formuladesc", 0));
        assertEquals(List.of("来源单据为空，请先选择来源单据。"), view.messages());
    }

    @Test
    void openingASavedConfigShowsTheCaptionsOfItsColumnsAndFormulas() {
        // The config is built and saved directly, so every caption checked below comes from the
        // form's opening logic.
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("tctb_wf_recordconf");
        conf.set("targetobj", rec);
        conf.set("sourcebill", src);
        DynamicObject row = conf.getDynamicObjectCollection("colsmap").addNew();
        row.set("targetobjcol", "entry.wfamount");
        row.set("sourcebillcol", "amount");
        // Here the formula caption is read from localeExprTran; the JSON has no description.
        row.set("formula_tag", "{\"expression\":\"amount\",\"localeExprTran\":{\"zh_CN\":\"金额合计\"}}");
        // On a second row, malformed JSON makes opening add a "Translate fail:" message followed
        // by the raw text, without stopping the other rows.
        conf.getDynamicObjectCollection("colsmap").addNew().set("formula_tag", "{bad");
        SaveServiceHelper.save(new DynamicObject[] {conf});

        BaseView opened = Host.open("tctb_wf_recordconf", conf.getPkValue(), OperationStatus.EDIT);
        IDataModel m = opened.getModel();
        assertEquals("核销金额", m.getValue("targetobjcolno", 0));
        assertEquals("金额", m.getValue("sourcebillcolno", 0));
        assertEquals("金额合计", m.getValue("formuladesc", 0));
        assertEquals(List.of("Translate fail:{bad"), opened.messages());
        // Captions filled in while opening do not mark the model as changed.
        assertFalse(m.getDataChanged());
    }
}
