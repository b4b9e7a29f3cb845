/*
 * Tests the org selector that the group bill opens from orgselect, and its liquor variant, by
 * pressing OK and reading either the closed state or the last message. Setup saves a tpo_zspm
 * record used as the water fund rate and a bd_taxationsys with pk 1 that every taxpayer record
 * points at. bill builds a group bill with its rows already picked, selector opens the selector
 * from it with those rows in the right tree, and ok and returned read the outcome. taxMain and
 * waterFund save tctb_tax_main records, whose category cards and water fund rows the selector
 * checks per tax type.
 */
package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.org.OrgGroupData.id;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.newObject;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.node;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.org;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class OrgGroupSelectPluginTest {
    private static final String MISSING = "企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。";
    /**
     * Rate referenced by every water fund row that waterFund adds.
     */
    private DynamicObject fund;
    private DynamicObject china;

    @BeforeEach
    void reset() {
        Host.reset();
        fund = save(newObject("tpo_zspm", "number", "0089"));
        china = newObject("bd_taxationsys");
        // The pk is set before saving, so every taxpayer record built by taxMain refers to the
        // same system id, 1.
        china.setPkValue(1L);
        save(china);
    }

    /**
     * January 1 of the year, used as the bounds of water fund and bill validity ranges.
     */
    private static Date day(int year) {
        return new GregorianCalendar(year, Calendar.JANUARY, 1).getTime();
    }

    /** A group bill of the tax type whose rows are the given orgs. */
    private static BaseView bill(String taxType, boolean summary, boolean step, TreeNode... top) {
        BaseView bill = Host.open("tctb_org_group");
        bill.edit("taxtype", taxType);
        // At least one summary kind is kept on while the orgs are picked, so orgselect opens a
        // child; the requested summary value is applied only after the rows exist.
        bill.edit("summarydeclaration", summary || !step);
        bill.edit("stepsummary", step);
        // With no top nodes, the bill is left without rows, which the "add orgs first" check
        // relies on.
        if (top.length > 0) {
            bill.itemClick("orgselect");
            bill.closeChild(Arrays.asList(top));
        }
        bill.edit("summarydeclaration", summary);
        return bill;
    }

    /** The org selector opened from such a bill; its right tree holds the bill's orgs. */
    private static BaseView selector(String taxType, boolean summary, boolean step, TreeNode... top) {
        BaseView bill = bill(taxType, summary, step, top);
        bill.itemClick("orgselect");
        return bill.child();
    }

    /**
     * Returns null when OK closed the selector, or the newest message when a check kept it open.
     */
    private static String ok(BaseView select) {
        select.click("btnok");
        return select.isClosed() ? null : select.messages().get(select.messages().size() - 1);
    }

    /**
     * Reads the org codes of the rows that the selector wrote back into the parent bill, in row
     * order.
     */
    private static List<String> returned(BaseView select) {
        BaseView bill = (BaseView) select.getParentView();
        return bill.getModel().getEntryEntity("orgrow").stream().map(r -> r.getString("orgcode")).collect(Collectors.toList());
    }

    /**
     * Saves a taxpayer record for the org with a single category card; enable, residenttype and
     * levytype are taken as given and may be null.
     */
    private DynamicObject taxMain(DynamicObject org, String taxType, String enable, String residentType, String levyType) {
        DynamicObject main = newObject("tctb_tax_main", "orgid", org, "taxorg", org, "taxationsys", china);
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", taxType);
        card.set("enable", enable);
        card.set("residenttype", residentType);
        card.set("levytype", levyType);
        return save(main);
    }

    /**
     * Adds a water fund row with the given range to an existing record and saves it again; a null
     * end date leaves the range open.
     */
    private void waterFund(DynamicObject main, Date start, Date end) {
        DynamicObject row = main.getDynamicObjectCollection("qtsfentity").addNew();
        row.set("collectrate", fund);
        row.set("effectivestart", start);
        row.set("effectiveend", end);
        save(main);
    }

    @Test
    void assessedResidentCitOrgsAreRefusedOnMoveAndOnOk() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        taxMain(a, "qysds", "1", "jmqy", "czzs");
        taxMain(b, "qysds", "1", "jmqy", "hdzs");
        BaseView select = selector("qysds", true, false);

        tree(select, "tree_left").userSelect(id(a), id(b));
        select.click("btngo");
        assertEquals("Org B为居民企业核定征收，不允许设置汇总方案。", select.messages().get(0));
        assertNotNull(tree(select, "tree_right").getShownNode(id(a)));
        assertNull(tree(select, "tree_right").getShownNode(id(b)));

        select = selector("qysds", true, false, node(a, "-1", node(b, null)));
        assertEquals("Org B为居民企业核定征收，不允许设置汇总方案。", ok(select));
    }

    @Test
    void selectionRulesPerTaxType() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        DynamicObject c = org("C");
        DynamicObject d = org("D");
        assertEquals("请先添加组织。", ok(selector("zzs", true, false)));
        assertEquals("存在多个1级组织，请调整后再保存。", ok(selector("zzs", true, false, node(a, "-1"), node(b, "-1"))));
        assertEquals("未设置下级机构，请调整后再保存。", ok(selector("zzs", true, false, node(a, "-1"))));
        TreeNode fourLevels = node(a, "-1", node(b, null, node(c, null, node(d, null))));
        assertEquals("增值税汇总关系最多允许建立三级，请调整后再保存。", ok(selector("zzs", true, false, fourLevels)));
        assertEquals("企业所得税汇总关系最多允许建立三级，请调整后再保存。", ok(selector("qysds", true, false, fourLevels)));
        assertEquals("财务报表汇总关系最多允许建立三级，请调整后保存。", ok(selector("cwbb", true, false, fourLevels)));
        assertEquals("汇总关系最多允许建立两级，请调整后再保存。", ok(selector("xfs", true, false, node(a, "-1", node(b, null, node(c, null))))));

        // A valid three-level tree closes the selector and writes A, B and C back in tree order.
        BaseView threeLevels = selector("qysds", true, false, node(a, "-1", node(b, null, node(c, null))));
        assertNull(ok(threeLevels));
        assertEquals(Arrays.asList("A", "B", "C"), returned(threeLevels));

        // Step summary without summary declaration: one org, alone.
        assertEquals("非汇总申报的逐级汇总方式下仅可配置一个税务组织，请修改。", ok(selector("zzs", false, true, node(a, "-1", node(b, null)))));
        BaseView alone = selector("zzs", false, true, node(a, "-1"));
        assertNull(ok(alone));
        assertEquals(Arrays.asList("A"), returned(alone));
    }

    @Test
    void waterFundAndStatementGroupsNeedTheTaxpayerRecordOfEveryOrg() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        TreeNode group = node(a, "-1", node(b, null));
        assertEquals("Org A" + MISSING, ok(selector("sljsjj", true, false, group)));

        DynamicObject mainA = taxMain(a, "qtsf", "1", null, null);
        DynamicObject mainB = taxMain(b, "qtsf", "1", null, null);
        // Records with an enabled qtsf card but no water fund row fail with a different message.
        assertEquals("Org A需先在“基础设置>税务组织管理>纳税主体信息-其他税费”中维护水利建设基金。", ok(selector("sljsjj", true, false, group)));

        // A's fund is open from 2020 and B's runs 2020 to 2022; a bill valid from 2021 to 2023
        // ends outside B's range, and 2021 to 2021 lies within both.
        waterFund(mainA, day(2020), null);
        waterFund(mainB, day(2020), day(2022));
        BaseView bill = bill("sljsjj", true, false, group);
        bill.edit("effectdate", day(2021));
        bill.edit("invaliddate", day(2023));
        bill.itemClick("orgselect");
        assertEquals("汇总方案的有效期起止不在“基础设置>税务组织管理>纳税主体信息>税种信息>其他税费卡片”的“地方水利建设基金”有效期起止时间范围内。",
                ok(bill.child()));
        bill.edit("invaliddate", day(2021));
        bill.itemClick("orgselect");
        assertNull(ok(bill.child()));

        // A disabled cwbb card counts as missing, so the cwbb group fails with the same message as
        // with no record at all.
        DynamicObject statements = mainA.getDynamicObjectCollection("categoryentryentity").addNew();
        statements.set("taxtype", "cwbb");
        statements.set("enable", "0");
        save(mainA);
        assertEquals("Org A" + MISSING, ok(selector("cwbb", true, false, group)));
    }

    /** The liquor org selector opened from the bill; its right tree holds the bill's orgs. */
    private static BaseView liquor(BaseView bill) {
        // Opens the liquor selector by hand, with the bill's first plugin as close callback under
        // the orgselect action and that plugin's entry data as listNode, so OK writes back to the
        // bill just as the normal selector does.
        OrgGroupPlugin plugin = (OrgGroupPlugin) bill.getPlugins().get(0);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_org_group_select_liquor");
        p.setCustomParam("listNode", plugin.getEntryEntity(0));
        p.setCloseCallBack(new CloseCallBack(plugin, "orgselect"));
        bill.showForm(p);
        return bill.child();
    }

    @Test
    void liquorSelectorAllowsSeveralLoneTopOrgs() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        BaseView select = liquor(bill("zzs", true, false, node(a, "-1"), node(b, "-1")));

        assertNull(ok(select));
        assertEquals(Arrays.asList("A", "B"), returned(select));
        assertFalse(select.messages().stream().anyMatch(m -> m.contains("1级组织")));
        assertTrue(select.isClosed());
    }

    @Test
    void liquorSelectorKeepsTheLevelLimitAndTheLoneOrgOfAStepSummary() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        DynamicObject c = org("C");
        assertEquals("汇总关系最多允许建立两级，请调整后再保存。",
                ok(liquor(bill("xfs", true, false, node(a, "-1", node(b, null, node(c, null)))))));
        assertNull(ok(liquor(bill("xfs", true, false, node(a, "-1", node(b, null))))));
        assertEquals("非汇总申报的逐级汇总方式下仅可配置一个税务组织，请修改。",
                ok(liquor(bill("zzs", false, true, node(a, "-1"), node(b, "-1")))));
    }
}
