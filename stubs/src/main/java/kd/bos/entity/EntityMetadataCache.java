// Stand-in for the platform's metadata cache: entity types built from the metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber).getEntityType();
    }
}
