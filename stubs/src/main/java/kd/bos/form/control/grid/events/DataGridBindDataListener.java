// Stand-in for the platform's listener that fills a data grid.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    void dataGridBindData(DataGridBindDataEvent e);
}
