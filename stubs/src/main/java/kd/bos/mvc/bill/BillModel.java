// Stand-in for the platform's data model: one data entity built from the form's entity type, entry
// rows with a current row each, and value changes reported to the listeners except during init and
// while the data is being created or loaded.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;
import kd.bos.dataentity.entity.Convert;

/**
 * Reads and writes go through the field's property: its owning entry, and any parent entry, pick
 * the target row, where a negative row index means the entry's current row, which falls back to 0
 * or, on an empty entry, -1. Base-data values given as keys are loaded through Store and compared
 * by pk, so setting an equal value fires no propertyChanged. Adding or deleting rows renumbers seq
 * and moves the current row. Deletes send their before and after events even inside beginInit or
 * quietly, and a listener can cancel them. setDataEntity clears the current rows and the changed
 * flag, so it must come before any current-row setting.
 */
public class BillModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean quiet;
    private boolean dataChanged;

    public BillModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Runs the work with value changes unreported, as while data is created or loaded. */
    public void quietly(Runnable work) {
        boolean was = quiet;
        quiet = true;
        try {
            work.run();
        } finally {
            quiet = was;
        }
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return entityType.findProperty(name);
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(entityType));
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = entityType.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("The form " + entityType.getName() + " has no field " + key);
        }
        return p;
    }

    /** The entry key of a property's owner, or null for a header property. */
    private static String entryOf(IDataEntityProperty p) {
        IDataEntityType owner = p.getParent();
        return owner instanceof EntryType ? owner.getName() : null;
    }

    private String parentEntry(String entryKey) {
        IDataEntityType parent = ((EntryType) entryProp(entryKey).getItemType()).getParent();
        return parent instanceof EntryType ? parent.getName() : null;
    }

    private EntryProp entryProp(String entryKey) {
        return (EntryProp) property(entryKey);
    }

    private DynamicObject owner(String entryKey, int parentRow) {
        String parent = parentEntry(entryKey);
        if (parent == null) {
            return dataEntity;
        }
        return rowOf(parent, parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow, -1);
    }

    private DynamicObject rowOf(String entryKey, int row, int parentRow) {
        if (entryKey == null) {
            return dataEntity;
        }
        DynamicObject owner = owner(entryKey, parentRow);
        if (owner == null) {
            return null;
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entryKey);
        int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        IDataEntityProperty p = property(key);
        String entry = entryOf(p);
        DynamicObject target = rowOf(entry, row, parentRow);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(p.getName());
        Object newValue = toValue(p, value, target);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(p.getName(), newValue);
        dataChanged = true;
        if (initDepth == 0 && !quiet) {
            int index = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
            int parentIndex = entry == null || parentEntry(entry) == null ? -1
                    : parentRow < 0 ? getEntryCurrentRowIndex(parentEntry(entry)) : parentRow;
            PropertyChangedArgs args = new PropertyChangedArgs(p,
                    new ChangeData[] {new ChangeData(index, parentIndex, target, oldValue, target.get(p.getName()))});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b) || (a == null && "".equals(b)) || ("".equals(a) && b == null);
    }

    /** Turns what the caller gives (a pk, an object, a list of pks) into the stored value of the field. */
    private static Object toValue(IDataEntityProperty p, Object value, DynamicObject target) {
        if (p instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
                return null;
            }
            String entity = p instanceof ItemClassProp ? target.getString(((ItemClassProp) p).getTypePropName())
                    : ((BasedataProp) p).getBaseEntityId();
            return entity == null || entity.isEmpty() ? null : Store.load(entity, value);
        }
        if (p instanceof MulBasedataProp) {
            MulBasedataProp mp = (MulBasedataProp) p;
            DynamicObjectCollection rows = new DynamicObjectCollection(mp.getItemType(), target);
            for (Object each : items(value)) {
                Object base = each;
                if (each instanceof DynamicObject && ((DynamicObject) each).containsProperty("fbasedataid")) {
                    base = ((DynamicObject) each).get("fbasedataid");
                }
                if (!(base instanceof DynamicObject)) {
                    base = base == null ? null : Store.load(mp.getBaseEntityId(), base);
                }
                if (base != null) {
                    rows.addNew().set("fbasedataid", base);
                }
            }
            return rows;
        }
        return Convert.toType(p, value);
    }

    private static Collection<?> items(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Arrays.asList(value);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        IDataEntityProperty p = property(key);
        DynamicObject target = rowOf(entryOf(p), row, parentRow);
        return target == null ? null : target.get(p.getName());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = owner(entryKey, -1);
        return owner == null ? new DynamicObjectCollection(entryProp(entryKey).getItemType(), null)
                : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.max(start, 0), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rowOf(entryKey, row, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        return rowOf(entryKey, row, parentRow);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryRowCount(entryKey) > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(entryProp(entryKey).getItemType());
        if (rowData != null) {
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (rowData.containsProperty(p.getName()) && !"seq".equals(p.getName())) {
                    row.set(p.getName(), rowData.get(p.getName()));
                }
            }
        }
        rows.add(row);
        renumber(rows);
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        dataChanged = true;
        fireAdded(entryKey, new int[] {index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            dataChanged = true;
            fireAdded(entryKey, indexes);
        }
        return indexes;
    }

    /** Keeps each row's seq its 1-based place in the entry. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private void fireAdded(String entryKey, int[] indexes) {
        if (quiet || initDepth > 0) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            return;
        }
        EntryProp prop = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(Math.max(sorted[0], 0), rows.size() - 1));
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rowIndexes);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
