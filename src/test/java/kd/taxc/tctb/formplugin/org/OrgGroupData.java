/*
 * Helpers for the org-group tests. They build dynamic objects from field/value pairs, save an org
 * that is also a tax org, and shape TreeNodes the way the org selector returns them. The tree()
 * and data() helpers apply the casts needed to read a tree control and a node's data map.
 */
package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.TestRecords.save;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Data of the org-group tests, made through the store. */
final class OrgGroupData {
    private OrgGroupData() {
    }

    static DynamicObject newObject(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate field name, then value. An odd count fails on the last index, and a
        // name that isn't a String fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** A business unit that is also a tax org (of the same id). */
    static DynamicObject org(String number) {
        DynamicObject org = save(newObject("bos_org", "number", number, "name", "Org " + number));
        DynamicObject taxOrg = newObject("bastax_taxorg", "org", org);
        // The tax org takes the org's pk, so both records share one id.
        taxOrg.setPkValue(org.getPkValue());
        save(taxOrg);
        return org;
    }

    static String id(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    /** A node as the org selector returns it. */
    static TreeNode node(DynamicObject org, String parentId, TreeNode... children) {
        TreeNode node = new TreeNode(parentId, id(org), org.getString("name"));
        node.setLongText(org.getString("name"));
        // The node's data is a single-entry map holding the org number under orgcode.
        node.setData(Collections.singletonMap("orgcode", org.getString("number")));
        for (TreeNode child : children) {
            // Each child is re-parented to this node's id, whatever parentId it was built with.
            child.setParentid(node.getId());
            node.addChild(child);
        }
        return node;
    }

    static TreeView tree(BaseView view, String key) {
        return view.getControl(key);
    }

    @SuppressWarnings("unchecked")
    static String data(TreeNode node, String key) {
        // Assumes the node's data is a map, as node() sets it.
        return (String) ((Map<String, Object>) node.getData()).get(key);
    }
}
