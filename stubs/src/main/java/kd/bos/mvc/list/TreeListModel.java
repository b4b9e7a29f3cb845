// Stand-in for the platform's tree of a tree list: the rows of the group entity that pass the tree
// filters, the root shown, the current node and the list's group field.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final String groupEntity;
    private final GroupProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(String groupEntity, GroupProp groupProp) {
        this.groupEntity = groupEntity;
        this.groupProp = groupProp;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** The nodes the tree shows. */
    public List<DynamicObject> nodes() {
        return Query.objects(groupEntity, treeFilter.toArray(new QFilter[0]), "number");
    }

    /** The field of a group row a node shows as its text. */
    public String getTextFormat() {
        return "name";
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
