// Replacement for the sibling module kd.taxc.common: field keys read from an entity's metadata.
package kd.taxc.common.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class MetadataUtil {
    /** Every field of the entity, entry and sub-entry fields as "entry.field", joined with commas. */
    public static String getAllSubFieldString(String entityId) {
        List<String> keys = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(entityId), "", keys);
        return String.join(",", keys);
    }

    private static void collect(DynamicObjectType type, String prefix, List<String> keys) {
        for (IDataEntityProperty p : type.getProperties()) {
            keys.add(prefix + p.getName());
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), p.getName() + ".", keys);
            }
        }
    }
}
