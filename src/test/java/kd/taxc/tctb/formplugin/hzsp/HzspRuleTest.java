/*
 * Covers the summary-approval setup: a bill type that maps the summary bill's fields onto a
 * business bill, a rule built from that bill type, and the list action that adds rules to a share
 * plan. From TestRecords, entityObject registers test entity metadata by number, row adds grid
 * rows to an unsaved record before save writes it, and picked builds what a closed picker returns.
 */
package kd.taxc.tctb.formplugin.hzsp;

import static kd.taxc.tctb.formplugin.TestRecords.entityObject;
import static kd.taxc.tctb.formplugin.TestRecords.id;
import static kd.taxc.tctb.formplugin.TestRecords.picked;
import static kd.taxc.tctb.formplugin.TestRecords.row;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class HzspRuleTest {
    private static final String RULE = "tctb_hzsp_rule";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Reads one field from every row of the named grid, in row order, so a test can compare whole
     * columns.
     */
    private static List<String> column(BaseView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void billTypeMapsTheSummaryBillOntoTheBusinessBillByDisplayName() {
        DynamicObject source = entityObject("test_hzsp_source");
        DynamicObject target = entityObject("test_hzsp_target");
        BaseView view = Host.open("tctb_hzsp_billtype");
        // Choosing the summary bill fills one row per header field and leaves the business field
        // empty until a business bill is chosen.
        view.edit("hzspbillname", source.getPkValue());
        assertEquals(Arrays.asList("bizorg", "remark", "dept"), column(view, "entryentity", "hzspfieldnum"));
        assertEquals(Arrays.asList("", "", ""), column(view, "entryentity", "fieldnum"));
        // bizorg is matched to org and remark to remark, while dept finds no match and stays
        // empty. Entry fields are prefixed with their entry key.
        view.edit("billname", target.getPkValue());
        assertEquals(Arrays.asList("org", "remark", ""), column(view, "entryentity", "fieldnum"));
        assertEquals(Collections.singletonList("qty"), column(view, "entryentity2", "hzspsubfieldnum"));
        assertEquals(Collections.singletonList("entryentity.qty"), column(view, "entryentity2", "subfieldnum"));
        assertEquals(Collections.singletonList("hzamount"), column(view, "entryentity1", "hzspamountfieldnum"));
        // Clearing the summary bill empties both field grids.
        view.edit("hzspbillname", null);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity") + view.getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void ruleRowsComeFromTheBillTypeAndOneOrgFieldIsMarked() {
        // The login org O1 has no grant and O2 has one, so createorg defaults to the permitted org
        // rather than the login org.
        DynamicObject login = save("bos_org", "number", "O1");
        DynamicObject permitted = save("bos_org", "number", "O2");
        RequestContext.get().setOrgId(id(login));
        Permissions.grant(RequestContext.get().getCurrUserId(), RULE, "47156aff000000ac", id(permitted));
        DynamicObject billType = save("tctb_hzsp_billtype", "number", "BT",
                "billname", entityObject("test_hzsp_target"));
        // Rows are added before the bill type is saved. The rule later lists the header rows first
        // and then the entry rows, each in this order.
        row(billType, "entryentity", "fieldnum", "org");
        row(billType, "entryentity", "fieldnum", "remark");
        row(billType, "entryentity2", "subfieldnum", "entryentity.qty");
        row(billType, "entryentity2", "subfieldnum", "entryentity.dept");
        save(billType);

        BaseView view = Host.open(RULE);
        assertEquals(id(permitted), ((DynamicObject) view.getModel().getValue("createorg")).getLong("id"));
        DynamicObject ruleType = save("tctb_hzsp_ruletype", "number", "RT");
        // The rule-type picker does not limit itself to approved records.
        assertFalse(view.f7("hzspruletype").isShowApproved());
        view.pickF7("hzspruletype", 0, ruleType.getPkValue());
        view.edit("hzspbilltype", billType.getPkValue());
        assertEquals(Arrays.asList("org", "remark", "entryentity.qty", "entryentity.dept"), column(view, "entryentity", "fieldname"));
        assertEquals("业务组织", view.getModel().getValue("bizsubname", 0));

        // Save fails until an org field is marked.
        view.invokeOperation("save");
        assertEquals("组织字段未配置。", view.messages().get(0));
        // Marking row 3 after row 0 is refused because only one org field is allowed. Row 1 is
        // refused because remark is not a base-data field, so only row 0 stays true.
        view.edit("orgdesc", true, 0);
        view.edit("orgdesc", true, 3);
        assertEquals("仅支持配置一个汇总审批单的业务组织字段。", view.messages().get(1));
        view.edit("orgdesc", true, 1);
        assertEquals("只有字段类型是“基础资料”的字段才可以配置组织字段。", view.messages().get(2));
        assertEquals(Arrays.asList("true", "false", "false", "false"), column(view, "entryentity", "orgdesc"));
        // hzspruletype.id is read back to confirm that the picked rule type was stored.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(id(ruleType), BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), RULE)
                .getLong("hzspruletype.id"));
    }

    @Test
    void ruleListSharesTheSelectedRulesThroughThePlansPicked() {
        DynamicObject rule = save(RULE, "number", "R1");
        DynamicObject plan = save("tctb_hzsp_rule_shareplan", "number", "H1");
        ListView list = Host.openList(RULE);
        // The selected rule is passed to the share-plan picker. Closing it with plan H1 adds the
        // rule to H1's ruleentity and shows a success message.
        list.select(rule.getPkValue());
        list.invokeOperation("specifiedsharing");
        list.closeChild(picked(plan.getPkValue()));
        assertEquals(id(rule), BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "tctb_hzsp_rule_shareplan")
                .getDynamicObjectCollection("ruleentity").get(0).getLong("rule.id"));
        assertEquals("指定共享方案成功。", list.messages().get(0));
    }
}
