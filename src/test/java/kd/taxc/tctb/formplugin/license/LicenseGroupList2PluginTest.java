/*
 * Tests the licence list with its group tree in three areas: the tree's group nodes and their
 * counts, how the list filters rows by the chosen node and by licence version, and the checks
 * behind "addapply" that must all pass before any form opens. Before each test, Org A gets a tax
 * org with mainland code 91A and one overseas entry, SG1. Those two codes are what the list shows
 * under group 38.
 */
package kd.taxc.tctb.formplugin.license;

import static kd.taxc.tctb.formplugin.license.LicenseData.CHINA;
import static kd.taxc.tctb.formplugin.license.LicenseData.OVERSEAS;
import static kd.taxc.tctb.formplugin.license.LicenseData.license;
import static kd.taxc.tctb.formplugin.license.LicenseData.org;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class LicenseGroupList2PluginTest {
    private DynamicObject orgA;

    @BeforeEach
    void data() {
        Host.reset();
        LicenseData.basics();
        orgA = org("Org A");
        // The tax org is saved here before its entry row exists.
        DynamicObject taxOrg = save("bastax_taxorg", "org", orgA.getPkValue(), "unifiedsocialcode", "91A");
        DynamicObject entry = taxOrg.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entry_taxationsys", OVERSEAS);
        entry.set("entry_unifiedsocialcode", "SG1");
        // Saved again so that the overseas entry row added above reaches the store.
        kd.bos.host.Store.save(taxOrg);
    }

    /**
     * Sorted so the assertions don't depend on the order of the list's rows.
     */
    private static List<String> codes(ListView list) {
        return list.rows().stream().map(r -> r.getString("unifiedsocialcode")).sorted().collect(Collectors.toList());
    }

    /**
     * Selects the given licences, runs addapply and returns the newest message, which is the one
     * the failing check produced.
     */
    private static String addapply(ListView list, DynamicObject... licenses) {
        list.select(Arrays.stream(licenses).map(DynamicObject::getPkValue).toArray());
        list.invokeOperation("addapply");
        return list.messages().get(list.messages().size() - 1);
    }

    @Test
    void treeShowsTheFixedGroupsWithCountsAndTheListFollowsTheNodeAndVersion() {
        save("tctb_license_from", "orgid", orgA.getPkValue(), "taxsys", CHINA, "unifiedsocialcode", "91OLD",
                "licensestatus", "B", "ver", "1.0", "group", 38L);
        save("tctb_license_from", "orgid", orgA.getPkValue(), "taxsys", CHINA, "unifiedsocialcode", "34A",
                "licensestatus", "B", "ver", "2.0", "group", 34L);
        ListView list = Host.openList("tctb_license_from");

        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("01", root.getId());
        assertEquals("全部", root.getText());
        // Group 34 counts 1 for its 2.0 licence, while group 38 counts 0 even though it holds
        // 91OLD, so the version-1.0 row is left out of the count. Groups 39 and 3801, which
        // basics() also saves, are not among the root's children.
        assertEquals(Arrays.asList("分组34(1/0)", "分组35(0/0)", "分组37(0/0)", "分组38(0/0)"),
                root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        // Before any click only 34A is listed; 91OLD doesn't show, although it has the same
        // status.
        assertEquals(Arrays.asList("34A"), codes(list));

        // Clicking group 38 lists Org A's tax-org codes 91A and SG1, and still not 91OLD.
        tree.userClickNode("38");
        assertEquals(Arrays.asList("91A", "SG1"), codes(list));

        // viewapply shows a list of application bills, hence the ListShowParameter cast.
        list.invokeOperation("viewapply");
        ListShowParameter shown = (ListShowParameter) list.shownForms().get(0);
        assertEquals("tctb_license_apply", shown.getBillFormId());
    }

    @Test
    void applyChecksRunInOrderUpToTheLicenceServersRefusal() {
        // Each licence below is built to fail one check: cancelled has status C, DUP belongs to
        // two orgs, pending already sits on a bill in status B, and authed has status B. free is
        // paired with each of them.
        DynamicObject orgB = org("Org B");
        DynamicObject cancelled = license(orgA, CHINA, "91C", "C");
        DynamicObject sharedA = license(orgA, OVERSEAS, "DUP", "A");
        license(orgB, OVERSEAS, "DUP", "A");
        DynamicObject pending = license(orgB, CHINA, "91P", "A");
        LicenseData.apply("B", "A", pending);
        DynamicObject free = license(orgB, OVERSEAS, "SG2", "A");
        DynamicObject authed = license(orgB, OVERSEAS, "SG3", "B");
        ListView list = Host.openList("tctb_license_from");

        // With no group node chosen, this check fails whatever licences are selected.
        assertEquals("请选择对应分组，才能授权。", addapply(list, free));
        ((TreeView) list.getControl("treeview")).userClickNode("38");
        // Pairing each bad licence with free shows the order of the checks: cancelled status
        // first, then a code shared across orgs, then an open application, and last the licence
        // server, whose refusal names group id 38.
        assertTrue(addapply(list, free, cancelled).contains("不能对“已注销”的数据进行操作"));
        assertEquals("税号“DUP”属于不同的企业，请检查税号后重新选择。", addapply(list, sharedA, free));
        assertEquals("税号“91P”已有受理中的许可申请，请处理完成后再申请。", addapply(list, pending, free));
        assertEquals("许可服务未授予“38”的许可：未购买。", addapply(list, free, authed));
        // Every attempt was refused, so no form was ever shown.
        assertTrue(list.shownForms().isEmpty());
    }
}
