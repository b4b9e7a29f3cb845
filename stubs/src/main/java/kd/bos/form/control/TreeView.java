// Stand-in for the platform's tree control: the nodes shown, expanded nodes, the client state and the
// click / check / drag listeners. The methods under "the user's side" act as the user would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final TreeNode shown = new TreeNode();
    private final Set<String> expanded = new HashSet<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();

    public TreeState getTreeState() {
        return state;
    }

    /** Shows the node (with its children) under its parent, or as a root when the parent is not shown. */
    public void addNode(TreeNode node) {
        TreeNode parent = shown.getTreeNode(node.getParentid(), Integer.MAX_VALUE);
        (parent != null ? parent : shown).addChild(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(shown::deleteChildNode);
        state.forget(nodeIds);
    }

    public void deleteAllNodes() {
        shown.setChildren(null);
        expanded.clear();
        state.select(new ArrayList<>());
        state.check(new ArrayList<>());
    }

    /** The shown node with the id, or null. */
    public TreeNode getShownNode(String nodeId) {
        return shown.getChildren() == null ? null : shown.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public boolean isExpanded(String nodeId) {
        return expanded.contains(nodeId);
    }

    public void focusNode(TreeNode node) {
        state.select(Arrays.asList(node.getId()));
    }

    /** Clicks the node as the client would, which reaches the click listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.select(Arrays.asList(nodeId));
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    // ---- the user's side -------------------------------------------------------------------------

    /** The user clicks a node. */
    public void userClick(String nodeId) {
        TreeNode node = getShownNode(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** The user selects several nodes at once (no click event). */
    public void userSelect(String... nodeIds) {
        state.select(Arrays.asList(nodeIds));
    }

    /** The user ticks the nodes (and only those). */
    public void userCheck(String... nodeIds) {
        state.check(Arrays.asList(nodeIds));
        for (String id : nodeIds) {
            TreeNode node = getShownNode(id);
            for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
                l.treeNodeCheck(new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), id, true));
            }
        }
    }

    /** The user drags a node under another parent. */
    public void userDrag(String nodeId, String targetParentId) {
        TreeNode node = getShownNode(nodeId);
        if (node == null) {
            return;
        }
        String oldParent = node.getParentid();
        shown.deleteChildNode(nodeId);
        node.setParentid(targetParentId);
        addNode(node);
        for (TreeNodeDragListener l : new ArrayList<>(dragListeners)) {
            l.treeNodeDragged(new TreeNodeDragEvent(this, oldParent, nodeId, targetParentId));
        }
    }
}
