// Stand-in for the platform's tree model of a tree list: its root, the current node and the group field.
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    void setRoot(TreeNode root);

    GroupProp getGroupProp();
}
