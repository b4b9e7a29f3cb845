// Replacement for the sibling module kd.taxc.bdtaxr: looks up a field of an entity in its metadata.
package kd.taxc.bdtaxr.common.utils.metadata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {
    /** The field of the entity (or of one of its entries), or null. */
    public static IDataEntityProperty findProp(String entityId, String propName) {
        return EntityMetadataCache.getDataEntityType(entityId).findProperty(propName);
    }
}
