// Stand-in for the platform's entry grid: selected rows, column properties, row-click / select-rows
// listeners, and the cells packed for display (with the combo items a listener gave a cell).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.ComboItem;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private final Map<String, List<ComboItem>> cellComboLists = new HashMap<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** The editors of the entry's fields, the same controls the view hands out. */
    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        List<kd.bos.form.field.FieldEdit> edits = new ArrayList<>();
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) getModel().getProperty(key);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : entry.getItemType().getProperties()) {
            Control c = view.getControl(p.getName());
            if (c instanceof kd.bos.form.field.FieldEdit) {
                edits.add((kd.bos.form.field.FieldEdit) c);
            }
        }
        return edits;
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** The focused row (the entry's current row) and the selected rows. */
    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(key), selectRows);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The grid packs a cell of the column in the row for display: the listeners may change its value. */
    public Object packageData(Control column, int row, Object formatValue) {
        PackageDataEvent e = new PackageDataEvent(column, getModel().getEntryRowEntity(key, row), row, formatValue);
        for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
            l.packageData(e);
        }
        cellComboLists.put(row + "." + column.getKey(), e.getComboList());
        return e.getFormatValue();
    }

    /** The combo items a listener gave the cell when it was last packed, else null. */
    public List<ComboItem> getCellComboList(int row, String columnKey) {
        return cellComboLists.get(row + "." + columnKey);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.getOrDefault(columnKey, new HashMap<>()).get(property);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public List<SelectRowsEventListener> getSelectRowsListeners() {
        return selectRowsListeners;
    }

    /** The user selects the rows (as check boxes), then the grid tells its listeners. */
    public void userSelectRows(int... rows) {
        List<Integer> old = new ArrayList<>();
        for (int r : selectRows) {
            old.add(r);
        }
        selectRows(rows);
        List<Integer> now = new ArrayList<>();
        for (int r : rows) {
            now.add(r);
        }
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, now, old));
        }
    }

    /** The user clicks a row. */
    public void userClickRow(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
