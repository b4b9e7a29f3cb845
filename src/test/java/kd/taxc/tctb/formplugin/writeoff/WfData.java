/*
 * Shared fixtures for the write-off tests. They save bills, bill types, write-off types and
 * objects with entry rows through TestRecords.save, and they read the open child field-tree dialog
 * and the results of F7 filters. Data is built as bill, then billType, then wfType, because each
 * takes the record made before it. keys and pick always act on view.child(), so they need a dialog
 * to be open.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.TestRecords.row;
import static kd.taxc.tctb.formplugin.TestRecords.save;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Data making and field-tree steps shared by the write-off tests. */
final class WfData {
    static final String SRC = "test_wf_src";
    static final String REC = "tcvat_wf_record";

    private WfData() {
    }

    /** Saves a new object of the entity with the values (key, value, ...) and a row of the entry per ref. */
    static DynamicObject saveWithRows(String entity, String entry, String field, DynamicObject[] refs, Object... kv) {
        // The object is saved once before its rows are added and again afterwards; the second
        // save's result is returned.
        DynamicObject o = save(entity, kv);
        for (DynamicObject ref : refs) {
            row(o, entry, field, ref);
        }
        return save(o);
    }

    static DynamicObject bill(String number, String name) {
        return save("bos_billmainentity", "number", number, "name", name);
    }

    /**
     * enable is passed as "1" or "0". The tests use "0" for bill types that pickers must leave
     * out.
     */
    static DynamicObject billType(String number, DynamicObject bill, String enable) {
        return save("tctb_wf_billtype", "number", number, "wfbill", bill, "enable", enable);
    }

    /** A write-off type storing into the target, over the bill types. */
    static DynamicObject wfType(DynamicObject target, DynamicObject... billTypes) {
        return saveWithRows("tctb_wf_type", "wfbillentry", "wfbilltype", billTypes, "targetobj", target);
    }

    /** The field keys the open field-tree dialog offers. */
    static List<String> keys(BaseView view) {
        List<String> keys = new ArrayList<>();
        // Node 0 is the root. Only its descendants are collected, so the root id is never a key.
        leaves(((TreeView) view.child().getControl("tree")).getNodes().get(0), keys);
        return keys;
    }

    private static void leaves(TreeNode node, List<String> keys) {
        for (TreeNode child : node.getChildren()) {
            // A node whose children are null counts as a leaf, while an empty child list counts as
            // a branch and adds nothing.
            if (child.getChildren() == null) {
                keys.add(child.getId());
            } else {
                leaves(child, keys);
            }
        }
    }

    /** Picks the fields in the open field-tree dialog and presses OK. */
    static void pick(BaseView view, String... keys) {
        BaseView dialog = view.child();
        TreeView tree = dialog.getControl("tree");
        // A multi-select tree checks every key. A single-select tree clicks only the first key,
        // ignores any others, and throws on an empty array.
        if (tree.isMulti()) {
            tree.userCheckNodes(keys);
        } else {
            tree.userClickNode(keys[0]);
        }
        dialog.click("ok");
    }

    /** The pks of the entity's saved objects that pass the filters. */
    static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        // Ids come back in query order, and the tests compare them to pks with list equality, so
        // the order matters.
        for (DynamicObject o : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(o.get("id"));
        }
        return ids;
    }

    static List<Object> pks(DynamicObject... objects) {
        List<Object> pks = new ArrayList<>();
        // The pks follow the order of the arguments so that they can be compared with ids.
        for (DynamicObject o : objects) {
            pks.add(o.getPkValue());
        }
        return pks;
    }
}
