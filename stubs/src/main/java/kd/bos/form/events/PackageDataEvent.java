// Stand-in for the platform's event raised as a grid packages a cell for display: the source is the cell's editor.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final int rowIndex;
    private final DynamicObject rowData;

    public PackageDataEvent(Object source, int rowIndex, DynamicObject rowData) {
        super(source);
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
