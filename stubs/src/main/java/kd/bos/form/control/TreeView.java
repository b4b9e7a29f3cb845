// Stand-in for the platform's tree view: its nodes, multi-select, the focused and checked nodes, the
// node shown, and node click / check listeners. The "user..." methods drive it as a user would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private boolean multi;
    private String shownNodeId;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** Opens the node to show its children. */
    public void expand(String nodeId) {
        shownNodeId = nodeId;
    }

    public List<TreeNode> getNodes() {
        return nodes;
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

    /** What the user has focused and ticked in the tree. */
    public static class TreeState {
        private String focusNodeId;
        private List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
