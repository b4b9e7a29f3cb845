// Stand-in for the platform's event of one grid cell being packaged for display: the column's editor,
// the row, its data, and the combo items the plugin offers for this cell alone.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;

public class PackageDataEvent extends EventObject {
    private final int rowIndex;
    private final DynamicObject rowData;
    private List<ComboItem> comboList;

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

    public List<ComboItem> getComboList() {
        return comboList;
    }

    public void setComboList(List<ComboItem> comboList) {
        this.comboList = comboList;
    }
}
