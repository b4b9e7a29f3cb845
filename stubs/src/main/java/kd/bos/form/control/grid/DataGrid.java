// Stand-in for the platform's data grid: a grid whose rows its bind-data listeners give when it is shown.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

public class DataGrid extends Control {
    private final List<DataGridBindDataListener> bindDataListeners = new ArrayList<>();

    public void addBindDataListener(DataGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The grid is shown: the rows its listeners bind, in order. */
    public List<Object> bindData() {
        List<Object> rows = new ArrayList<>();
        for (DataGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            DataGridBindDataEvent e = new DataGridBindDataEvent(this);
            l.dataGridBindData(e);
            rows.addAll(e.getData());
        }
        return rows;
    }
}
