package kd.scmc.ccm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

/**
 * Reads display data from entity metadata.
 */
public class MetadataUtils {

    /**
     * The display name of the operation opKey of the entity; the key itself when the entity has
     * no such operation.
     */
    public static String getOpDisplayName(String entityNumber, String opKey) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        // A null operation list or null key falls through to return opKey unchanged, which may be
        // null.
        if (ops != null && opKey != null) {
            for (Map<String, Object> op : ops) {
                // A matching entry whose name is not a map is skipped, and the search goes on.
                if (opKey.equals(op.get("key")) && op.get("name") instanceof Map) {
                    return LocaleString.fromMap((Map) op.get("name")).getLocaleValue();
                }
            }
        }
        return opKey;
    }
}
