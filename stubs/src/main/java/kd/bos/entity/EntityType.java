// Stand-in for the platform's entity type (a main entity, an entry or a sub-entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type itself, by name: no primary key, row number or entry. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p != getPrimaryKey() && !"seq".equals(p.getName()) && !(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The property of this type or of any entry below it. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty each : getProperties()) {
            if (each instanceof kd.bos.entity.property.EntryProp) {
                IDataEntityProperty found = ((EntityType) ((kd.bos.entity.property.EntryProp) each).getItemType())
                        .findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
