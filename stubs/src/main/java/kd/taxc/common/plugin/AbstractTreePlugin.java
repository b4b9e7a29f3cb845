// Replacement for the sibling module kd.taxc.common: base of a form plugin showing trees. The model of
// each tree is its root node, kept in the page cache; the tree control shows the same nodes. A search
// box "search_<tree>" finds the nodes whose text holds the entered text, and the buttons
// "searchbefore_<tree>" / "searchnext_<tree>" step through them; a clicked node opens, a dragged node
// moves in the model.
package kd.taxc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractTreePlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeCheckListener, TreeNodeDragListener, SearchEnterListener {
    private static final int ALL_LEVELS = Integer.MAX_VALUE;
    private static final String ROOT = "treeroot_";
    private static final String MATCHES = "treematches_";
    private static final String MATCH_AT = "treematchat_";
    private static final String SEARCH = "search_";
    private static final String SEARCH_BEFORE = "searchbefore_";
    private static final String SEARCH_NEXT = "searchnext_";

    /** Links the nodes by parent id into one tree (nodes whose parent is missing go under the root), shows and keeps it. */
    public void bind(String treeKey, List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        TreeNode root = null;
        List<TreeNode> orphans = new ArrayList<>();
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent != null && parent != n) {
                parent.addChild(n);
            } else if (root == null) {
                root = n;
            } else {
                orphans.add(n);
            }
        }
        if (root != null) {
            for (TreeNode n : orphans) {
                n.setParentid(root.getId());
                root.addChild(n);
            }
        }
        TreeView tree = getControl(treeKey);
        tree.deleteAllNodes();
        if (root != null) {
            tree.addNode(root);
        }
        setRoot(treeKey, root);
    }

    /** A copy of the kept root of the tree, or null. */
    public TreeNode getRoot(String treeKey) {
        String json = getPageCache().get(ROOT + treeKey);
        return json == null ? null : JSON.parseObject(json, TreeNode.class);
    }

    public void setRoot(String treeKey, TreeNode root) {
        getPageCache().put(ROOT + treeKey, JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** A copy of the kept node with the id (with its children), or null. */
    public TreeNode getNode(String treeKey, String nodeId) {
        TreeNode root = getRoot(treeKey);
        return root == null ? null : root.getTreeNode(nodeId, ALL_LEVELS);
    }

    /** Adds the node under the parent, in the kept tree and in the control. */
    public void addNode(String treeKey, String parentId, TreeNode node) {
        TreeNode root = getRoot(treeKey);
        TreeNode parent = root == null ? null : root.getTreeNode(parentId, ALL_LEVELS);
        if (parent == null) {
            return;
        }
        node.setParentid(parentId);
        parent.addChild(node);
        setRoot(treeKey, root);
        this.<TreeView>getControl(treeKey).addNode(node);
    }

    public void expand(String treeKey, String nodeId) {
        this.<TreeView>getControl(treeKey).expand(nodeId);
    }

    public void addTreeNodeDragListener(String treeKey) {
        this.<TreeView>getControl(treeKey).addTreeNodeDragListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        expand(((Control) e.getSource()).getKey(), String.valueOf(e.getNodeId()));
    }

    /** The checked nodes are read from the tree's state when a button needs them. */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent e) {
        String treeKey = ((Control) e.getSource()).getKey();
        TreeNode root = getRoot(treeKey);
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(e.getNodeId()), ALL_LEVELS);
        TreeNode target = root == null ? null : root.getTreeNode(e.getTargetParentId(), ALL_LEVELS);
        if (node == null || target == null || node == root || node.getTreeNode(target.getId(), ALL_LEVELS) != null) {
            return;
        }
        root.deleteChildNode(node.getId());
        node.setParentid(target.getId());
        target.addChild(node);
        setRoot(treeKey, root);
    }

    /** Listens to the search box of each tree and to its step buttons. */
    public void addEnterListener(String... treeKeys) {
        for (String treeKey : treeKeys) {
            this.<Search>getControl(SEARCH + treeKey).addEnterListener(this);
            addClickListeners(SEARCH_BEFORE + treeKey, SEARCH_NEXT + treeKey);
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        String treeKey = ((Control) e.getSource()).getKey().substring(SEARCH.length());
        List<String> matches = new ArrayList<>();
        TreeNode root = getRoot(treeKey);
        if (root != null && e.getText() != null && !e.getText().isEmpty()) {
            root.getTreeNodeListByText(new ArrayList<>(), e.getText(), ALL_LEVELS).forEach(n -> matches.add(n.getId()));
        }
        getPageCache().put(MATCHES + treeKey, JSON.toJSONString(matches));
        getPageCache().put(MATCH_AT + treeKey, "0");
        if (matches.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未找到匹配的节点。", "AbstractTreePlugin_0", "taxc-common"));
            return;
        }
        focus(treeKey, matches.get(0));
    }

    /** The search step buttons: the previous or next match, going round. */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        int step = key.startsWith(SEARCH_BEFORE) ? -1 : key.startsWith(SEARCH_NEXT) ? 1 : 0;
        if (step == 0) {
            return;
        }
        String treeKey = key.substring(step < 0 ? SEARCH_BEFORE.length() : SEARCH_NEXT.length());
        String json = getPageCache().get(MATCHES + treeKey);
        List<String> matches = json == null ? new ArrayList<>() : JSON.parseArray(json, String.class);
        if (matches.isEmpty()) {
            return;
        }
        int at = Math.floorMod(Integer.parseInt(getPageCache().get(MATCH_AT + treeKey)) + step, matches.size());
        getPageCache().put(MATCH_AT + treeKey, String.valueOf(at));
        focus(treeKey, matches.get(at));
    }

    private void focus(String treeKey, String nodeId) {
        TreeNode node = getNode(treeKey, nodeId);
        if (node != null) {
            this.<TreeView>getControl(treeKey).focusNode(node);
        }
    }
}
