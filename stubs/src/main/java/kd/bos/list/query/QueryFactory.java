// Stand-in for the platform's factory of list queries, reading the stand-in's store.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public final class QueryFactory {
    private QueryFactory() {
    }

    public static IQuery createQuery() {
        return (groupProp, treeFilter, textFormat, parentId, orderBy, params) -> {
            List<TreeNode> nodes = new ArrayList<>();
            QFilter[] filters = treeFilter == null ? null : treeFilter.toArray(new QFilter[0]);
            for (DynamicObject row : Query.objects(groupProp.getBaseEntityId(), filters, orderBy)) {
                nodes.add(new TreeNode(parentId, row.getString("id"), row.getString(textFormat)));
            }
            return nodes;
        };
    }
}
