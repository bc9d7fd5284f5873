// Stand-in for the application platform: metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    /** The entity's metadata, or null for an unknown entity. */
    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.find(entityName);
    }
}
