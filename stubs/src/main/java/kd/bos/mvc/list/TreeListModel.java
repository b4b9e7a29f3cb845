// Stand-in for the platform's tree of a tree list: the rows of the group entity that pass the tree filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class TreeListModel {
    private final String groupEntity;
    private final List<QFilter> treeFilter = new ArrayList<>();

    public TreeListModel(String groupEntity) {
        this.groupEntity = groupEntity;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** The nodes the tree shows. */
    public List<DynamicObject> nodes() {
        return Query.objects(groupEntity, treeFilter.toArray(new QFilter[0]), "number");
    }
}
