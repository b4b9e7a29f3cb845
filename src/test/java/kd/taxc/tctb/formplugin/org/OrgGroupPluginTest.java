/*
 * Exercises the org group bill through the in-memory Host. Each test opens, reopens or copies
 * tctb_org_group (or its change form tctb_xorg_group), drives edits, clicks and child-form closes
 * on the BaseView, and then asserts on control state, entry rows and messages. The static helpers
 * read combo values and entry columns, append orgrow rows to an unsaved bill, and open a bill
 * whose rows come from the selector. Host.reset runs before every test, and each test builds its
 * own orgs and bills through OrgGroupData and TestRecords.save.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;

class OrgGroupPluginTest {
    /**
     * Form id of the bill under test; every test except the change-bill test opens it.
     */
    private static final String GROUP = "tctb_org_group";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Returns the item values, not captions, of a combo control in display order, so a list
     * comparison checks both the offered set and its order.
     */
    private static List<String> items(BaseView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Reads one field from every row of an entry, in row order, without conversion, so level comes
     * back as an Integer and shareid as a Boolean.
     */
    private static List<Object> column(BaseView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Follows the base-data reference in orgField through the dotted path "orgField.number" to get
     * each row's org number.
     */
    private static List<String> numbers(BaseView view, String entry, String orgField) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(orgField + ".number")).collect(Collectors.toList());
    }

    /**
     * Appends an orgrow row to a bill that has not been saved yet, so the caller must save the
     * bill afterwards; the row is returned so a caller can set more fields, as the change-bill
     * test does with entrysrcid.
     */
    private static DynamicObject row(DynamicObject bill, DynamicObject org, int level) {
        DynamicObject row = bill.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", org);
        row.set("level", level);
        return row;
    }

    /** A new bill of the tax type, summary declaration on, whose orgs the selector returned. */
    private static BaseView picked(String taxType, TreeNode... top) {
        BaseView view = Host.open(GROUP);
        view.edit("taxtype", taxType);
        view.edit("summarydeclaration", true);
        // Summary declaration is set first because orgselect opens no child when no summary kind
        // is on (see orgPickNeedsASummaryKindExceptForConsumptionTax), and closeChild would then
        // have nothing to close.
        view.itemClick("orgselect");
        view.closeChild(Arrays.asList(top));
        return view;
    }

    @Test
    void newBillShowsTheCitColumnsForCitOnlyAndOffersItem4OnlyWithBothRulesOn() {
        BaseView view = Host.open(GROUP);
        assertFalse(view.getControl("shareid").isVisible());
        assertFalse(view.getControl("issuesbb").isVisible());
        assertFalse(view.getControl("kdqjyqylx").isVisible());
        assertEquals(Arrays.asList("1", "2", "3"), items(view, "zfjgsefpfs"));
        assertEquals(Boolean.FALSE, view.<EntryGrid>getControl("orgrow").getColumnProperty("kdqjyqylx", "sort"));
        // The client proxy records the calls sent to the page; the first call here has the control
        // key in call[0], the method in call[1] and its arguments in call[2], so the kdqjyqylx
        // column editor is switched to dynamic options per row.
        ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
        Object[] call = client.getCalls().get(0);
        assertEquals("orgrow.setColEditorProp", call[0] + "." + call[1]);
        assertEquals(Arrays.asList("kdqjyqylx", "isDynamicOption", true), Arrays.asList((Object[]) call[2]));

        // Only switching the tax type to qysds makes shareid and kdqjyqylx visible; issuesbb is
        // left hidden.
        view.edit("taxtype", "qysds");
        assertTrue(view.getControl("shareid").isVisible());
        assertTrue(view.getControl("kdqjyqylx").isVisible());
    }

    @Test
    void savedBillIsLockedWithoutTheModifyPermissionAndShareidIsEditableOnLevel2Only() {
        DynamicObject bill = newObject(GROUP, "taxtype", "qysds");
        row(bill, org("A"), 1);
        row(bill, org("B"), 2);
        save(bill);

        BaseView locked = Host.open(GROUP, bill.getPkValue(), OperationStatus.EDIT);
        for (String key : new String[] {"button_save", "fs_baseinfo", "arap", "orgselect", "paramap"}) {
            assertFalse(locked.getControl(key).isEnable(), key);
        }
        // Even with every editing control disabled, shareid stays editable on the level 2 row and
        // is disabled on the level 1 row.
        assertFalse(locked.getControl("shareid").isEnable(0));
        assertTrue(locked.getControl("shareid").isEnable(1));

        // After the permission item is granted on GROUP to the current user, a newly opened view
        // of the same bill is checked, and orgselect is enabled there.
        Permissions.grant(RequestContext.get().getCurrUserId(), GROUP, "4715a0df000000ac");
        assertTrue(Host.open(GROUP, bill.getPkValue(), OperationStatus.EDIT).getControl("orgselect").isEnable());
    }

    @Test
    void orgsPickedInTheSelectorRebuildTheTreeTheCompanyTypesAndTheAllocationTable() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        DynamicObject c = org("C");
        save(newObject("tpo_zspm", "number", "0089"));
        BaseView view = Host.open(GROUP);
        view.edit("taxtype", "qysds");
        view.edit("summarydeclaration", true);
        view.edit("zfjgsefpfs", "2");

        view.itemClick("orgselect");
        BaseView select = view.child();
        tree(select, "tree_left").userSelect(id(a));
        select.click("btngo");
        tree(select, "tree_right").userSelect(id(a));
        tree(select, "tree_left").userSelect(id(b), id(c));
        select.click("btngo");
        select.click("btnok");

        assertTrue(select.isClosed());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("orgrow");
        // The summary org A gets declaration 2 and its branches get 3; the allocation table
        // (entryentity) repeats the same values in the same row order.
        assertEquals(Arrays.asList("2", "3", "3"), column(view, "orgrow", "declaration"));
        assertEquals(Arrays.asList(1, 2, 2), column(view, "orgrow", "level"));
        // C's pid matches the generated id of row 0, while collectorg and parentid hold A's org
        // id, so a branch points at its summary org in two ways.
        assertEquals(rows.get(0).get("id"), rows.get(2).get("pid"));
        assertEquals("C", rows.get(2).getString("orgcode"));
        assertEquals(id(a), rows.get(2).getString("collectorg"));
        assertEquals(id(a), rows.get(2).getString("parentid.id"));
        // Each row starts with shareid true, which gives the summary row the code 210 and each
        // branch 311.
        assertEquals(Arrays.asList(true, true, true), column(view, "orgrow", "shareid"));
        assertEquals(Arrays.asList("210", "311", "311"), column(view, "orgrow", "kdqjyqylx"));
        EntryGrid grid = view.getControl("orgrow");
        // packageData pushes each row's current value to the grid; the summary row then gets its
        // own list (210, 230), and a branch row gets no per-row list at all.
        grid.packageData(view.getControl("kdqjyqylx"), 0, "210");
        grid.packageData(view.getControl("kdqjyqylx"), 1, "311");
        assertEquals(Arrays.asList("210", "230"),
                grid.getCellComboList(0, "kdqjyqylx").stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertNull(grid.getCellComboList(1, "kdqjyqylx"));
        assertEquals(Arrays.asList("2", "3", "3"), column(view, "entryentity", "declare"));
        assertEquals(id(c), view.getModel().getEntryEntity("entryentity").get(2).getString("org.id"));

        // Picked again: the selector starts from the rows, and a kept org keeps its remark and share flag.
        view.edit("remark", "kept", 1);
        view.edit("shareid", false, 1);
        // The selector is reopened from the current rows, C is selected in the right tree and
        // moved back, and OK leaves A and B.
        view.itemClick("orgselect");
        select = view.child();
        tree(select, "tree_right").userSelect(id(c));
        select.click("btnback");
        select.click("btnok");
        assertEquals(Arrays.asList("A", "B"), column(view, "orgrow", "orgcode"));
        assertEquals("kept", view.getModel().getValue("remark", 1));
        // Clearing B's share flag before the repick also clears A's, because B is A's only
        // remaining branch; the codes then change to 220 and 312.
        assertEquals(Arrays.asList(false, false), Arrays.asList(view.getModel().getValue("shareid", 0), view.getModel().getValue("shareid", 1)));
        assertEquals(Arrays.asList("220", "312"), column(view, "orgrow", "kdqjyqylx"));
    }

    @Test
    void orgPickNeedsASummaryKindExceptForConsumptionTax() {
        BaseView view = Host.open(GROUP);
        view.edit("taxtype", "zzs");
        view.itemClick("orgselect");
        assertNull(view.child());
        assertEquals("#ff0000", view.getControl("stepsummary").getProperties().get("fc"));
        assertEquals("请至少在“逐级汇总”和“税局汇总申报”中选择一种汇总方式。", view.messages().get(0));

        // Turning stepsummary on removes the red colour; xfs then opens the selector even with
        // both kinds off.
        view.edit("stepsummary", true);
        assertNull(view.getControl("stepsummary").getProperties().get("fc"));
        view.edit("stepsummary", false);
        view.edit("taxtype", "xfs");
        view.itemClick("orgselect");
        assertEquals("tctb_org_group_select", view.child().getFormId());
    }

    @Test
    void changeBillAsksFirstAndMarksRowsAgainstTheBillItChanges() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        DynamicObject c = org("C");
        DynamicObject source = newObject(GROUP);
        row(source, a, 1);
        row(source, b, 2);
        source.getDynamicObjectCollection("entryentity").addNew().set("org", a);
        source.getDynamicObjectCollection("entryentity").addNew().set("org", b);
        save(source);
        DynamicObject change = newObject("tctb_xorg_group", "sourcebill", source, "taxtype", "zzs",
                "summarydeclaration", true, "zfjgsefpfs", "2");
        row(change, a, 1).set("entrysrcid", source.getDynamicObjectCollection("orgrow").get(0).getPkValue());
        row(change, b, 2);
        save(change);
        BaseView view = Host.open("tctb_xorg_group", change.getPkValue(), OperationStatus.EDIT);

        // On a change bill, orgselect first shows a confirmation, and the selector opens only
        // after a Yes answer, with the two current rows passed as listNode.
        view.itemClick("orgselect");
        assertNull(view.child());
        view.answer(MessageBoxResult.Yes);
        JSONArray listNode = (JSONArray) view.child().getFormShowParameter().getCustomParams().get("listNode");
        assertEquals(2, listNode.size());
        // The selector returns A with the new child C, and B is left out.
        view.closeChild(Arrays.asList(node(a, "-1", node(c, null))));

        // A keeps its source link and is marked unchange, C is added after it, and the dropped B
        // stays in the rows as delete instead of being removed; the allocation table follows the
        // same order and marks.
        assertEquals(Arrays.asList("A", "C", "B"), numbers(view, "orgrow", "orgid"));
        assertEquals(Arrays.asList("unchange", "add", "delete"), column(view, "orgrow", "entrychangetype"));
        assertEquals(source.getDynamicObjectCollection("orgrow").get(0).getPkValue(), view.getModel().getValue("entrysrcid", 0));
        assertEquals(Arrays.asList("A", "C", "B"), numbers(view, "entryentity", "org"));
        assertEquals(Arrays.asList("unchange", "add", "delete"), column(view, "entryentity", "entrychangetype"));
    }

    @Test
    void moreThanTwentyOrgsAreBuiltInOneBatch() {
        DynamicObject head = org("H");
        TreeNode[] branches = new TreeNode[20];
        for (int i = 0; i < branches.length; i++) {
            branches[i] = node(org("B" + i), null);
        }
        BaseView view = picked("qysds", node(head, "-1", branches));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("orgrow");
        assertEquals(21, rows.size());
        assertEquals("B19", rows.get(20).getString("orgid.number"));
        assertEquals(id(head), rows.get(20).getString("parentid.id"));
        assertEquals(2, rows.get(20).get("level"));
        assertTrue(rows.get(20).getBoolean("shareid"));
        assertEquals("210", rows.get(0).getString("kdqjyqylx"));
        assertEquals("311", rows.get(20).getString("kdqjyqylx"));
    }

    @Test
    void dimensionsPickedForTheSelectedOrgRowAreRebuiltUnderIt() {
        DynamicObject a = org("A");
        DynamicObject acc = org("ACC");
        DynamicObject group = save(newObject("tctb_orgmapentity", "number", "G", "name", "Group"));
        BaseView view = Host.open(GROUP);
        view.edit("stepsummary", true);
        view.itemClick("dimselect");
        assertEquals("请先维护组织汇总关系。", view.messages().get(0));
        view.itemClick("orgselect");
        view.closeChild(Arrays.asList(node(a, "-1")));
        view.itemClick("dimselect");
        assertEquals("请选择汇总组织关系分录行。", view.messages().get(1));

        view.selectRows("orgrow", 0);
        view.itemClick("dimselect");
        BaseView dim = view.child();
        assertEquals(id(a), ((JSONArray) dim.getFormShowParameter().getCustomParams().get("orgNode")).getJSONObject(0).getString("orgid"));
        // The dimension tree is ACC at the top (parent -1), with node 77 under it, which carries
        // the tctb_orgmapentity record G as its class.
        TreeNode accNode = dimNode(id(acc), "-1", "bos_org", id(acc));
        accNode.addChild(dimNode("77", id(acc), "tctb_orgmapentity", id(group)));
        view.closeChild(Arrays.asList(accNode));

        // The dimensions go under the selected orgrow; the top node's dimparentid becomes "0", and
        // the child's pid is the generated id of the first row, at dimlevel 2.
        DynamicObjectCollection dims = view.getModel().getEntryEntity("orgrow").get(0).getDynamicObjectCollection("dimensionrow");
        assertEquals(2, dims.size());
        assertEquals("0", dims.get(0).getString("dimparentid"));
        assertEquals(id(acc), dims.get(0).getString("dimclass.id"));
        assertEquals(dims.get(0).get("id"), dims.get(1).get("pid"));
        assertEquals(2, dims.get(1).get("dimlevel"));
        assertEquals("tctb_orgmapentity", dims.get(1).getString("dimtype"));
        assertEquals(id(group), dims.get(1).getString("dimclass.id"));

        // Reopening dimselect passes the saved dimension rows back as listNode, with row 1
        // carrying its class and the parent id of ACC.
        view.itemClick("dimselect");
        JSONArray listNode = (JSONArray) view.child().getFormShowParameter().getCustomParams().get("listNode");
        assertEquals(id(group), listNode.getJSONObject(1).getString("class"));
        assertEquals(id(acc), listNode.getJSONObject(1).getString("parentid"));
    }

    /**
     * Builds a dimension node with the data keys code, type and class; after the dimension
     * selector closes, type is asserted as dimtype and class as dimclass.id.
     */
    private static TreeNode dimNode(String id, String parentId, String type, String dimClass) {
        TreeNode node = new TreeNode(parentId, id, "Dim " + id);
        Map<String, String> data = new HashMap<>();
        data.put("code", "N" + id);
        data.put("type", type);
        data.put("class", dimClass);
        node.setData(data);
        return node;
    }

    @Test
    void fieldRules() {
        BaseView view = picked("qysds", node(org("A"), "-1", node(org("B"), null), node(org("C"), null)));
        // A branch's share flag is ORed into its summary row, and the company types follow.
        view.selectRows("orgrow", 1);
        // A stays true while C is still true, and only clearing C too makes A false; the codes
        // move from 210/311 to 220/312.
        view.edit("shareid", false, 1);
        assertEquals(Arrays.asList(true, false, true), column(view, "orgrow", "shareid"));
        view.edit("shareid", false, 2);
        assertEquals(Arrays.asList("220", "312", "312"), column(view, "orgrow", "kdqjyqylx"));

        // For xfs, summaryway is disabled and set to 2; under zzs with summaryway 1, issuesbb is
        // shown.
        view.edit("taxtype", "xfs");
        assertFalse(view.getControl("summaryway").isEnable());
        assertEquals("2", view.getModel().getValue("summaryway"));
        view.edit("taxtype", "zzs");
        view.edit("summaryway", "1");
        assertTrue(view.getControl("issuesbb").isVisible());

        // Setting ybtsejsfs to 1 clears the zfjgsefpfs value 3 chosen earlier; item 4 replaces
        // item 3 only while ybtsehffs and fpxssrfw are both 1, and changing ybtsehffs to 2 brings
        // 3 back.
        view.edit("zfjgsefpfs", "3");
        view.edit("ybtsejsfs", "1");
        assertEquals(Arrays.asList("1", "2", "3"), items(view, "zfjgsefpfs"));
        assertNull(view.getModel().getValue("zfjgsefpfs"));
        view.edit("ybtsehffs", "1");
        view.edit("fpxssrfw", "1");
        assertEquals(Arrays.asList("1", "2", "4"), items(view, "zfjgsefpfs"));
        view.edit("ybtsehffs", "2");
        assertEquals(Arrays.asList("1", "2", "3"), items(view, "zfjgsefpfs"));

        // The accepted range is (0,1]: 1.2 is refused with a message and the field is reset to
        // zero, while exactly 1 is kept.
        view.edit("fixedratio", new BigDecimal("1.2"));
        assertTrue(view.messages().contains("\"固定比例值\",超出数值范围(0,1]"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("fixedratio")));
        view.edit("fixedratio", BigDecimal.ONE);
        assertEquals(BigDecimal.ONE, view.getModel().getValue("fixedratio"));
    }

    @Test
    void copyResetsTheChangeFields() {
        DynamicObject user = save(newObject("bos_user", "number", "u"));
        DynamicObject bill = save(newObject(GROUP, "changestatus", "B", "changer", user, "version", "2"));
        BaseView view = Host.copy(GROUP, bill.getPkValue());

        assertEquals("A", view.getModel().getValue("changestatus"));
        assertNull(view.getModel().getValue("changer"));
        assertNull(view.getModel().getValue("version"));
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
    }
}
