// Stand-in for the platform's tree view: its nodes, multi-select, the focused, selected, checked and
// expanded nodes, the node shown, and node click / check / drag listeners. The "user..." methods
// drive it as a user would.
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
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();
    private final Set<String> expanded = new HashSet<>();
    private boolean multi;
    private String shownNodeId;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteNodes(List<String> nodeIds) {
        nodes.removeIf(n -> nodeIds.contains(n.getId()));
        for (String id : nodeIds) {
            nodes.forEach(n -> n.deleteChildNode(id));
        }
        treeState.selectedNodeIds.removeAll(nodeIds);
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        treeState.selectedNodeIds.clear();
        treeState.checkedNodeIds.clear();
    }

    /** The shown node with the id (at any depth), or null. */
    public TreeNode getShownNode(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public boolean isExpanded(String nodeId) {
        return expanded.contains(nodeId);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public TreeState getTreeState() {
        return treeState;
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

    /** Clicks the node: it gets the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** Expands the tree down to the node. */
    public void showNode(String nodeId) {
        shownNodeId = nodeId;
    }

    public String getShownNodeId() {
        return shownNodeId;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    /** The user clicks a node. */
    public void userClickNode(String nodeId) {
        treeNodeClick(null, nodeId);
    }

    /** The user ticks the nodes (multi-select). */
    public void userCheckNodes(String... nodeIds) {
        treeState.checkedNodeIds = new ArrayList<>(Arrays.asList(nodeIds));
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this));
        }
    }

    /** The user selects nodes (several at once, with no click event). */
    public void userSelect(String... nodeIds) {
        treeState.selectedNodeIds = new ArrayList<>(Arrays.asList(nodeIds));
    }

    /** The user drags a node under another parent. */
    public void userDrag(String nodeId, String targetParentId) {
        TreeNode node = getShownNode(nodeId);
        if (node == null) {
            return;
        }
        String oldParent = node.getParentid();
        deleteNodes(Arrays.asList(nodeId));
        node.setParentid(targetParentId);
        addNode(node);
        for (TreeNodeDragListener l : new ArrayList<>(dragListeners)) {
            l.treeNodeDragged(new TreeNodeDragEvent(this, oldParent, nodeId, targetParentId));
        }
    }

    /** What the user has focused, selected and ticked in the tree. */
    public static class TreeState {
        private String focusNodeId;
        private List<String> selectedNodeIds = new ArrayList<>();
        private List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selectedNodeIds);
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
