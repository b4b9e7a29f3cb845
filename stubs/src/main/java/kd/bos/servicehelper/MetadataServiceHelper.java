// Stand-in for the platform's metadata service: the entity type of a form, or null when unknown.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.exists(entityId) ? EntityMetadataCache.getDataEntityType(entityId) : null;
    }
}
