// Stand-in for the platform's entry grid: selected rows, column properties, row-click / select-rows
// listeners, and the packaging of each cell (with per-cell combo items) when the grid is shown.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;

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

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Packages every cell of the rows for display; a plugin may narrow a cell's combo items. */
    public void packageData() {
        cellComboLists.clear();
        if (packageDataListeners.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(key);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                Control column = p instanceof EntryProp ? null : view.getControl(p.getName());
                if (!(column instanceof FieldEdit)) {
                    continue;
                }
                PackageDataEvent e = new PackageDataEvent(column, i, row);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(e);
                }
                if (e.getComboList() != null) {
                    cellComboLists.put(i + "." + p.getName(), e.getComboList());
                }
            }
        }
    }

    /** The combo items offered in one cell when the plugin narrowed them, else null. */
    public List<ComboItem> getCellComboList(int row, String columnKey) {
        return cellComboLists.get(row + "." + columnKey);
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
            l.selectRows(new SelectRowsEvent(this, now, old));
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
