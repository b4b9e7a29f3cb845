/*
 * Builds and saves test records through the platform's data helpers. set() reads fields as
 * alternating name and value arguments. For a base data property given a raw value, it first loads
 * the referenced object by that pk. save() stores one object, and row() adds an entry row in
 * memory only. picked() builds a list selection, and entityObject() saves a bos_entityobject
 * record.
 */
package kd.taxc.tctb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data made through the store: fields given as name / value pairs, references by pk. */
public final class TestRecords {
    private TestRecords() {
    }

    public static DynamicObject save(String entity, Object... fields) {
        return save(set(BusinessDataServiceHelper.newDynamicObject(entity), fields));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds a row to an entry of the object (saved again by the caller). */
    public static DynamicObject row(DynamicObject obj, String entry, Object... fields) {
        return set(obj.getDynamicObjectCollection(entry).addNew(), fields);
    }

    private static DynamicObject set(DynamicObject obj, Object... fields) {
        // Pairs are read two at a time. An odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty((String) fields[i]);
            Object value = fields[i + 1];
            // A null value, or an object already loaded, is set as given. For example, a base data
            // field given 5L gets the row with pk 5.
            if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
            }
            obj.set((String) fields[i], value);
        }
        return obj;
    }

    /** The rows a user picks in a list, by pk. */
    public static ListSelectedRowCollection picked(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** The platform's record of a form or entity, keyed by its number. */
    public static DynamicObject entityObject(String number) {
        // The number serves as both id and number.
        return save("bos_entityobject", "id", number, "number", number);
    }

    public static long id(DynamicObject obj) {
        // Casts the pk to Long, so any other pk type throws ClassCastException.
        return (Long) obj.getPkValue();
    }
}
