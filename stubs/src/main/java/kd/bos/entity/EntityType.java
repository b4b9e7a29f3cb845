// Stand-in for the platform's entity type (a main entity, an entry or a sub-entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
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
