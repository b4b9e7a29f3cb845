// Stand-in for the platform's bill list control on a form: the saved rows of the entity named by its
// "billFormId" property, under the filters its set-filter listeners give, with the rows the user ticks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows;

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }

    /** Reads the rows again through the set-filter listeners. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent();
        setFilterListeners.forEach(l -> l.accept(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        rows = Query.objects((String) getProperties().get("billFormId"), filters.toArray(new QFilter[0]), e.getOrderBy());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The rows the list shows (read when first shown). */
    public List<DynamicObject> rows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    /** The user ticks these rows. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }
}
