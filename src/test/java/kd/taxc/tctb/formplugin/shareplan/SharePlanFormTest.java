/*
 * Covers the share plan maintenance forms for tax (jsfa), provision (jtfa) and summary-rule (hzsp)
 * plans. Each form lists the saved plans in planentity, loads the selected plan's org and rule
 * rows, and filters its org and rule pickers. It also saves new or edited plans back and refreshes
 * the list. The jtfa test gates saving on form permissions; the hzsp test derives the org picker's
 * parameters from the rule's bill type. The offered helper runs a picker's own filters against
 * storage to see which records it would list.
 */
package kd.taxc.tctb.formplugin.shareplan;

import static kd.taxc.tctb.formplugin.TestRecords.entityObject;
import static kd.taxc.tctb.formplugin.TestRecords.id;
import static kd.taxc.tctb.formplugin.TestRecords.row;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.formplugin.TestRecords;

class SharePlanFormTest {
    private static final String PERM_VIEW = "47150e89000000ac";
    /**
     * Current user id, read again after each reset so grants go to the user the forms check.
     */
    private long user;

    @BeforeEach
    void reset() {
        Host.reset();
        user = RequestContext.get().getCurrUserId();
    }

    /**
     * Saves the plan header first, then adds at most one org row and one rule row, and saves again
     * so the rows persist.
     */
    private static DynamicObject plan(String entity, String number, DynamicObject org, DynamicObject rule) {
        DynamicObject plan = save(entity, "number", number);
        if (org != null) {
            row(plan, "orgentity", "org", org);
        }
        if (rule != null) {
            row(plan, "ruleentity", "rule", rule);
        }
        return save(plan);
    }

    /** The ids of the records of the F7's entity that its filters let through. */
    private static List<Long> offered(ListShowParameter lsp) {
        // Uses the picker's entity id and its QFilters unchanged, so the result is exactly what
        // the filters allow, with no list paging involved.
        return Arrays.stream(BusinessDataServiceHelper.load(lsp.getBillFormId(), "id",
                lsp.getListFilterParameter().getQFilters().toArray(new QFilter[0])))
                .map(TestRecords::id).collect(Collectors.toList());
    }

    @Test
    void taxSharePlansAreListedLoadedFilteredAndSaved() {
        DynamicObject[] orgs = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            orgs[i] = save("bos_org", "number", "O" + i);
            // Each tax org shares its id with its bos_org, and only O0 and O1 are taxpayers.
            save("bastax_taxorg", "id", orgs[i].getPkValue(), "org", orgs[i], "istaxpayer", i < 2);
        }
        DynamicObject rule = save("tctb_jsgz_rules", "number", "J1");
        DynamicObject other = save("tctb_jsgz_rules", "number", "J2");
        plan("tctb_jsfa_shareplan", "S1", orgs[0], rule);
        plan("tctb_jsfa_shareplan", "S2", orgs[1], null);
        Permissions.grant(user, "tctb_jsfa_shareplan", PERM_VIEW);

        BaseView view = Host.open("tctb_jsfa_shareplan_form");
        assertEquals("计税共享方案", view.getFormShowParameter().getCaption());
        // Both saved plans are listed and the first, S1, is loaded into the header.
        assertEquals(2, view.getModel().getEntryRowCount("planentity"));
        assertEquals("S1", view.getModel().getValue("number"));
        // O0 is already in the loaded S1 and O2 is not a taxpayer, so only O1 is offered; likewise
        // J1, already in S1, is left out and only J2 remains.
        assertEquals(Collections.singletonList(id(orgs[1])), offered(view.f7("org", 0)));
        assertEquals(Collections.singletonList(id(other)), offered(view.f7("rule", 0)));
        // Clicking the second row loads S2, which has no rule rows.
        view.clickRow("planentity", 1);
        assertEquals("S2", view.getModel().getValue("number"));
        assertEquals(0, view.getModel().getEntryRowCount("ruleentity"));

        // A new plan gets one org row and one rule row through neworg and newrule before saving.
        view.click("btnnew");
        view.edit("number", "S3");
        view.invokeOperation("neworg");
        view.edit("org", orgs[2].getPkValue(), 0);
        view.invokeOperation("newrule");
        view.edit("rule", other.getPkValue(), 0);
        view.click("btnsave");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("tctb_jsfa_shareplan", "id",
                new QFilter[] {new QFilter("number", "=", "S3")});
        assertEquals(id(orgs[2]), saved.getDynamicObjectCollection("orgentity").get(0).getLong("org.id"));
        assertEquals(id(other), saved.getDynamicObjectCollection("ruleentity").get(0).getLong("rule.id"));
        // After the save, the plan list grows to three and the header holds the new plan's id.
        assertEquals(3, view.getModel().getEntryRowCount("planentity"));
        assertEquals(saved.getPkValue(), view.getModel().getValue("id"));
    }

    @Test
    void provisionSharePlanIsEditedAndSavedOnlyWithPermission() {
        String form = "tctb_jtfa_shareplan_form";
        // The login org is set because the permission granted later is scoped to it.
        RequestContext.get().setOrgId(save("bos_org", "number", "O1").getLong("id"));
        DynamicObject plan = plan("tctb_jtfa_shareplan", "P1", null, null);
        BaseView view = Host.open(form);
        // Without a grant, save is disabled, and clicking it anyway only shows the missing
        // modify-permission message while storage keeps the old name.
        assertFalse(view.getControl("btnsave").isEnable());
        view.edit("name", "renamed");
        view.click("btnsave");
        assertEquals("无“共享计税方案”的“修改”权限，请联系管理员。", view.messages().get(0));
        assertEquals("", BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "tctb_jtfa_shareplan").getString("name"));

        // Grants a permission item on the form for the login org; the item is used only as an
        // opaque value.
        Permissions.grant(user, form, "4715a0df000000ac", RequestContext.get().getOrgId());
        view = Host.open(form);
        assertTrue(view.getControl("btnsave").isEnable());
        view.edit("name", "renamed");
        view.click("btnsave");
        assertEquals("renamed", BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "tctb_jtfa_shareplan").getString("name"));
        // Starting a new plan disables save again, and the message now reports the missing add
        // permission, so new and edited plans are checked separately.
        view.click("btnnew");
        assertFalse(view.getControl("btnsave").isEnable());
        view.click("btnsave");
        assertEquals("无“共享计税方案”的“新增”权限，请联系管理员。", view.messages().get(view.messages().size() - 1));
    }

    @Test
    void summaryRuleSharePlanTakesTheOrgViewOfTheRulesBill() {
        DynamicObject target = entityObject("test_hzsp_target");
        // The bill type points at the target entity through billname, and the rule points at the
        // bill type, which is the chain the org picker's parameters are taken from.
        DynamicObject billType = save("tctb_hzsp_billtype", "number", "BT", "billname", target);
        DynamicObject rule = save("tctb_hzsp_rule", "number", "HR1", "hzspbilltype", billType);
        DynamicObject org = save("bos_org", "number", "O1");
        plan("tctb_hzsp_rule_shareplan", "H1", null, rule);
        Permissions.grant(user, "tctb_hzsp_rule_shareplan", PERM_VIEW, id(org));

        BaseView view = Host.open("tctb_hzsp_rule_shareplan_form");
        ListShowParameter orgs = view.f7("org", 0);
        // The org picker carries orgFuncId "01" and the view scheme "S01", and it offers only the
        // org the grant names.
        assertEquals("01", orgs.getCustomParam("orgFuncId"));
        assertEquals("S01", orgs.getCustomParam("orgViewSchemeNumber"));
        assertEquals(Collections.singletonList(id(org)), offered(orgs));
        ListShowParameter rules = view.f7("rule", 0);
        // The rule picker does not show approved records only, yet HR1 is not offered.
        assertFalse(rules.isShowApproved());
        assertEquals(Collections.emptyList(), offered(rules));

        // A new plan has no rule, so the org picker loses its org-function parameter and the
        // latest message asks for a summary-approval rule first.
        view.click("btnnew");
        view.invokeOperation("newrule");
        assertNull(view.f7("org", 0).getCustomParam("orgFuncId"));
        assertEquals("请先选择汇总审批规则。", view.messages().get(view.messages().size() - 1));
    }
}
