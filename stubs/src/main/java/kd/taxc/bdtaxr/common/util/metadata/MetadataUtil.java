// Replacement for the sibling module kd.taxc.bdtaxr: field lists built from an entity's metadata.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class MetadataUtil {
    /** Every field of the entity and of its entries ("entry.field"), with the fields of the referenced records ("field.sub"). */
    public static String getAllSubFieldString(String entity) {
        List<String> fields = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(entity), "", fields);
        return String.join(",", fields);
    }

    private static void collect(DynamicObjectType type, String prefix, List<String> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), prefix + p.getName() + ".", fields);
                continue;
            }
            fields.add(prefix + p.getName());
            if (p instanceof BasedataProp && ((BasedataProp) p).getComplexType() != null) {
                for (IDataEntityProperty sub : ((BasedataProp) p).getComplexType().getProperties()) {
                    if (!(sub instanceof EntryProp)) {
                        fields.add(prefix + p.getName() + "." + sub.getName());
                    }
                }
            }
        }
    }
}
