/*
 * Walks the dimension picker of the org-group bill from start to end. Org A gets accounting orgs X
 * and Y through org relations, a share plan whose provision rule lists account-org and business
 * dimensions, and a customer mapping with two rows. The bill then picks Org A, opens the picker
 * for its row, and moves nodes from the left tree under nodes of the right tree. On OK, the chosen
 * nodes come back as dimension rows with their levels.
 */
package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.org.OrgGroupData.id;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.newObject;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.node;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.org;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.org.OrgGroupData.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class OrgGroupDimensionSelectPluginTest {
    private static String last(BaseView view) {
        return view.messages().get(view.messages().size() - 1);
    }

    /**
     * Reads the parent id of a node as it is shown in the named tree.
     */
    private static String parentOf(BaseView dim, String tree, String nodeId) {
        return tree(dim, tree).getShownNode(nodeId).getParentid();
    }

    /**
     * A move needs a node selected on the left and a parent checked on the right before btngo. The
     * asserts below show the prompt that appears when either one is missing.
     */
    private static void move(BaseView dim, String leftId, String rightParentId) {
        tree(dim, "tree_left").userSelect(leftId);
        tree(dim, "tree_right").userCheckNodes(rightParentId);
        dim.click("btngo");
    }

    @Test
    void dimensionsArePickedFromTheAccountingOrgsAndMappedObjectsOfTheOrg() {
        Host.reset();
        DynamicObject a = org("A");
        DynamicObject x = org("X");
        DynamicObject y = org("Y");
        save(newObject("bastax_orgrelation", "taxorg", a, "accountingorg", x));
        save(newObject("bastax_orgrelation", "taxorg", a, "accountingorg", y));
        DynamicObject vat = newObject("bd_taxcategory");
        vat.setPkValue(1L);
        // The plan's provisiondimension lists accountorg and businessdimension, and the share plan
        // ties that plan to Org A. With this setup the test expects both tabs to be visible.
        DynamicObject plan = save(newObject("itp_proviston_plan", "taxtype", save(vat),
                "provisiondimension", ",accountorg,businessdimension,"));
        DynamicObject sharePlan = newObject("tctb_jtfa_shareplan");
        sharePlan.getDynamicObjectCollection("orgentity").addNew().set("org", a);
        sharePlan.getDynamicObjectCollection("ruleentity").addNew().set("rule", plan);
        save(sharePlan);
        DynamicObject customer = newObject("bos_entityobject", "number", "bd_customer", "name", "客户");
        customer.setPkValue("bd_customer");
        save(customer);
        DynamicObject group = save(newObject("tctb_orgmapentity", "number", "G", "mapobject", customer));
        DynamicObject relation = newObject("tctb_orgmaprelation", "useorg", a, "group", group);
        // The mapped customers get business ids 501 and 502, which serve as their node ids on the
        // dimension tab.
        for (String n : new String[] {"1", "2"}) {
            DynamicObject row = relation.getDynamicObjectCollection("entryentity").addNew();
            row.set("businessid", "50" + n);
            row.set("businessnumber", "C" + n);
            row.set("businessname", "Cust " + n);
        }
        save(relation);
        BaseView bill = Host.open("tctb_org_group");
        bill.edit("stepsummary", true);
        bill.itemClick("orgselect");
        // Answers the org selector with one root node for Org A under parent -1, then selects that
        // org's row so dimselect acts on it.
        bill.closeChild(Arrays.asList(node(a, "-1")));
        bill.selectRows("orgrow", 0);
        bill.itemClick("dimselect");
        BaseView dim = bill.child();

        assertTrue(dim.getControl("tab_org").isVisible() && dim.getControl("tab_dim").isVisible());
        // Accounting orgs sit on the left directly under root -1, and the right tree starts with
        // only the Org A root.
        assertEquals("-1", parentOf(dim, "tree_left", id(y)));
        assertEquals("Org A", tree(dim, "tree_right").getShownNode("-1").getText());
        // btngo with nothing selected, then with a left node but no right parent, gives the two
        // prompts.
        dim.click("btngo");
        assertEquals("请选择左树节点。", last(dim));
        tree(dim, "tree_left").userSelect(id(x));
        dim.click("btngo");
        assertEquals("请在右侧选择一个维度作为上级。", last(dim));
        move(dim, id(x), "-1");
        move(dim, id(y), "-1");
        assertEquals("-1", parentOf(dim, "tree_right", id(y)));

        // On the dimension tab the customers sit under the mapping group's node.
        dim.<Tab>getControl("tabap").userSelectTab("tab_dim");
        assertEquals(id(group), parentOf(dim, "tree_left", "502"));
        // Putting 502 under 501 makes the business dimension two levels deep, which OK refuses.
        // Taking 502 back with btnback returns it to one level.
        move(dim, "501", id(x));
        move(dim, "502", "501");
        dim.click("btnok");
        assertEquals("暂不支持多层级业务维度，请修改维度配置。", last(dim));
        tree(dim, "tree_right").userSelect("502");
        dim.click("btnback");

        // Searching "Cust" focuses the first match, 501; next and before then step through the
        // matches.
        dim.<Search>getControl("search_tree_left").userEnter("Cust");
        assertEquals("501", tree(dim, "tree_left").getTreeState().getFocusNodeId());
        dim.click("searchnext_tree_left");
        assertEquals("502", tree(dim, "tree_left").getTreeState().getFocusNodeId());
        dim.click("searchbefore_tree_left");
        assertEquals("501", tree(dim, "tree_left").getTreeState().getFocusNodeId());

        dim.click("btnok");
        assertTrue(dim.isClosed());
        List<String> picked = bill.getModel().getEntryEntity("orgrow").get(0).getDynamicObjectCollection("dimensionrow")
                .stream().map(r -> r.getString("dimvalueid") + "@" + r.get("dimlevel")).collect(Collectors.toList());
        // Rows come out depth-first in tree order, with levels counted from 1 under the root: X at
        // 1, its child 501 at 2, then Y at 1.
        assertEquals(Arrays.asList(id(x) + "@1", "501@2", id(y) + "@1"), picked);

        // Taking the root back empties the right tree.
        bill.itemClick("dimselect");
        dim = bill.child();
        // On reopening, the right tree is rebuilt from the saved rows, so 501 is under X again.
        assertEquals(id(x), parentOf(dim, "tree_right", "501"));
        tree(dim, "tree_right").userSelect("-1");
        dim.click("btnback");
        assertNull(tree(dim, "tree_right").getShownNode(id(x)));
        dim.click("btnok");
        // OK with nothing under the root is refused with a prompt to add dimensions.
        assertEquals("请添加维度。", last(dim));
    }
}
