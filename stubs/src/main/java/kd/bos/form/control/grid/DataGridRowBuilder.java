// Stand-in for the platform's builder of data grid rows.
package kd.bos.form.control.grid;

public class DataGridRowBuilder {
    public DataGridRow buildRow() {
        return new DataGridRow();
    }
}
