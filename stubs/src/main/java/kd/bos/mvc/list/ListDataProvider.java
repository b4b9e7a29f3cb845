// Stand-in for the platform's provider of a list's rows: flat query rows of the list's columns (named by
// their paths, one row per entry row when an entry column is shown) under the list's filters.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entity;
    private String selectFields;
    private QFilter[] filters;
    private String orderBy;

    void bind(String entity, String selectFields, QFilter[] filters, String orderBy) {
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows of one page: limit rows from the start-th. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Query.rows(entity, selectFields, filters, orderBy, 0);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        return page;
    }
}
