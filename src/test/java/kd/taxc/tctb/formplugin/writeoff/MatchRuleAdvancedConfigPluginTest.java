/*
 * Checks the match rule's advanced-config dialog. It refuses to open until the relation row has a
 * source bill, takes grouping fields only through the multi-select field tree, and copies them to
 * the rule's row 0 when btnok is pressed. The data path is rule form, then config dialog, then
 * tree dialog, then the config model, and finally the rule row.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class MatchRuleAdvancedConfigPluginTest {
    @Test
    void groupingFieldsArePickedThroughTheTreeAndWrittenBackToTheConditionRow() {
        Host.reset();
        DynamicObject bt = billType("BT1", bill(SRC, "源单"), "1");
        BaseView rule = Host.open("tctb_wf_matchrule");
        rule.edit("writeofftype", wfType(bill(REC, "核销记录"), bt).getPkValue());
        rule.invokeOperation("newentry");
        // The first attempt is refused because the relation row has no source bill type yet; only
        // the message is shown.
        rule.invokeOperation("setadvancedconf");
        assertEquals("请先选择匹配关系分录的源单据。", rule.messages().get(0));
        rule.edit("srcbilltype", bt.getPkValue(), 0);
        rule.edit("targetbilltype", bt.getPkValue(), 0);
        rule.invokeOperation("newentry_a");
        rule.invokeOperation("setadvancedconf");

        BaseView conf = rule.child();
        IDataModel model = conf.getModel();
        // Typed text is discarded, so the field only takes values chosen in the tree.
        conf.edit("mulgroupfieldname", "typed");
        assertEquals("", model.getValue("mulgroupfieldname"));
        conf.click("mulgroupfieldname");
        pick(conf, "bizdate", "billentry.qty");
        // Both the keys and the captions are joined by commas, in the order they were checked.
        assertEquals("bizdate,billentry.qty", model.getValue("mulgroupfieldkey"));
        assertEquals("业务日期,数量", model.getValue("mulgroupfieldname"));

        conf.click("btnok");
        // btnok closes the dialog and writes both values to the first relation row.
        assertTrue(conf.isClosed());
        assertEquals("bizdate,billentry.qty", rule.getModel().getValue("mulgroupfieldkey", 0));
        assertEquals("业务日期,数量", rule.getModel().getValue("mulgroupfieldname", 0));
    }
}
