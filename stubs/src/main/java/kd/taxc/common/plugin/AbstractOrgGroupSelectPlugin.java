// Replacement for the sibling module kd.taxc.common: base of the org selector of a summary group. The
// left tree lists the tax orgs, the right tree the chosen orgs nested as the group (from the custom
// param "listNode"). "btngo" moves the selected left orgs under the selected right node, except those
// goClickValidatorResult refuses; "btnback" removes the selected right orgs; "btnok" closes the form
// when validate() passes. Nodes carry the org id, its name (text and long text) and {"orgcode": number}.
package kd.taxc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractOrgGroupSelectPlugin extends AbstractTreePlugin {
    private static final String TREE_LEFT = "tree_left";
    private static final String TREE_RIGHT = "tree_right";
    private static final String BTN_GO = "btngo";
    private static final String BTN_BACK = "btnback";
    private static final String BTN_OK = "btnok";
    private static final String ROOT_ID = "-1";
    private static final String ORGCODE = "orgcode";
    private static final String APP = "taxc-common";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_GO, BTN_BACK, BTN_OK);
        addEnterListener(TREE_LEFT, TREE_RIGHT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<TreeNode> left = new ArrayList<>();
        left.add(new TreeNode("", ROOT_ID, ResManager.loadKDString("税务组织", "AbstractOrgGroupSelectPlugin_0", APP)));
        for (DynamicObject org : QueryServiceHelper.query("bastax_taxorg", "org.id,org.name,org.number", null, "org.number")) {
            left.add(orgNode(org.getString("org.id"), org.getString("org.name"), org.getString("org.number"), ROOT_ID));
        }
        bind(TREE_LEFT, left);
        expand(TREE_LEFT, ROOT_ID);

        List<TreeNode> right = new ArrayList<>();
        right.add(new TreeNode("", ROOT_ID, ResManager.loadKDString("汇总组织", "AbstractOrgGroupSelectPlugin_1", APP)));
        JSONArray chosen = (JSONArray) getView().getFormShowParameter().getCustomParams().get("listNode");
        for (int i = 0; chosen != null && i < chosen.size(); i++) {
            JSONObject row = chosen.getJSONObject(i);
            String parentId = row.getString("parentid");
            right.add(orgNode(row.getString("orgid"), row.getString("orgname"), row.getString(ORGCODE),
                    parentId == null || parentId.isEmpty() ? ROOT_ID : parentId));
        }
        bind(TREE_RIGHT, right);
        expand(TREE_RIGHT, ROOT_ID);
    }

    private static TreeNode orgNode(String id, String name, String number, String parentId) {
        TreeNode node = new TreeNode(parentId, id, name);
        node.setLongText(name);
        Map<String, String> data = new HashMap<>();
        data.put(ORGCODE, number);
        node.setData(data);
        return node;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_GO.equals(key)) {
            moveRight();
        } else if (BTN_BACK.equals(key)) {
            moveLeft();
        } else if (BTN_OK.equals(key)) {
            if (validate()) {
                getView().close();
            }
        } else {
            super.click(evt);
        }
    }

    private void moveRight() {
        List<String> ids = this.<TreeView>getControl(TREE_LEFT).getTreeState().getSelectedNodeId();
        ids.remove(ROOT_ID);
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择左侧组织。", "AbstractOrgGroupSelectPlugin_2", APP));
            return;
        }
        List<String> targets = this.<TreeView>getControl(TREE_RIGHT).getTreeState().getSelectedNodeId();
        String parentId = targets.isEmpty() || getNode(TREE_RIGHT, targets.get(0)) == null ? ROOT_ID : targets.get(0);
        Map<String, String> refused = goClickValidatorResult(ids);
        if (refused != null && !refused.isEmpty()) {
            getView().showErrorNotification(String.join("\n", refused.values()));
        }
        for (String id : ids) {
            TreeNode source = getNode(TREE_LEFT, id);
            // An org is refused by the check, or already in the group once.
            if (source == null || (refused != null && refused.containsKey(id)) || getNode(TREE_RIGHT, id) != null) {
                continue;
            }
            TreeNode node = orgNode(id, source.getText(), getOrgNumber(source), parentId);
            addNode(TREE_RIGHT, parentId, node);
        }
        expand(TREE_RIGHT, parentId);
    }

    private void moveLeft() {
        TreeView right = getControl(TREE_RIGHT);
        List<String> ids = right.getTreeState().getSelectedNodeId();
        ids.remove(ROOT_ID);
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择右侧组织。", "AbstractOrgGroupSelectPlugin_3", APP));
            return;
        }
        TreeNode root = getRoot(TREE_RIGHT);
        ids.forEach(root::deleteChildNode);
        setRoot(TREE_RIGHT, root);
        right.deleteNodes(ids);
    }

    /** Checks the chosen group on OK; by default it returns the orgs under the right root. */
    public boolean validate() {
        getView().returnDataToParent(getRoot(TREE_RIGHT).getChildren());
        return true;
    }

    /** The orgs among the ids that may not be moved into the group, with the reason: none by default. */
    protected Map<String, String> goClickValidatorResult(List<String> selectIds) {
        return new HashMap<>();
    }

    /** The org numbers of every node below the root. */
    public List<String> getTreeOrg(TreeNode root) {
        return new ArrayList<>(getTreeOrgMap(root).values());
    }

    /** Org id to org number of every node below the root, in tree order. */
    public Map<String, String> getTreeOrgMap(TreeNode root) {
        Map<String, String> orgs = new LinkedHashMap<>();
        if (root != null && root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                orgs.put(child.getId(), getOrgNumber(child));
                orgs.putAll(getTreeOrgMap(child));
            }
        }
        return orgs;
    }

    @SuppressWarnings("unchecked")
    private static String getOrgNumber(TreeNode node) {
        return node.getData() instanceof Map ? (String) ((Map<String, Object>) node.getData()).get(ORGCODE) : null;
    }
}
