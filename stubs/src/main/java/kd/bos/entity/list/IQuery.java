// Stand-in for the platform's list query: here only the nodes of a group tree.
package kd.bos.entity.list;

import java.util.List;
import java.util.Map;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IQuery {
    /** One node per row of the group field's entity that passes the tree filter, its text by textFormat. */
    List<TreeNode> getGroupNodes(GroupProp groupProp, List<QFilter> treeFilter, String textFormat, String parentId,
            String orderBy, Map<String, Object> params);
}
