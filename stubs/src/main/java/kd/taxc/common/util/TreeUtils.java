// Replacement for the sibling module kd.taxc.common: tree control helpers.
package kd.taxc.common.util;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeUtils {
    /** Expands the node and every node below it that has children. */
    public static void expandAll(TreeView treeView, TreeNode node) {
        if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        treeView.expand(node.getId());
        node.getChildren().forEach(child -> expandAll(treeView, child));
    }
}
