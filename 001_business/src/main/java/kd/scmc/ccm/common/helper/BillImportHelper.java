package kd.scmc.ccm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;

public class BillImportHelper {

    /**
     * Normalises a base data reference of an import or API row. A JSONObject is copied to a map; a
     * map gets "importprop" (the first non-null of id, number, name) written into it and is
     * returned; a JSONArray or ArrayList gives a new map {"sourceData": list}; anything else null.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> format4ImportAndApi(Object sourceData) {
        if (sourceData instanceof JSONObject) {
            // A round trip through JSON text gives a plain map, which is then handled by the map
            // branch.
            return format4ImportAndApi(SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
        } else if (sourceData instanceof Map) {
            // The caller's map is changed in place and returned; it is not copied.
            Map<Object, Object> propMap = (Map<Object, Object>) sourceData;
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                // When none of id, number or name is present, no importprop is written.
                propMap.put("importprop", "name");
            }
            return propMap;
        } else if (sourceData instanceof JSONArray) {
            Map<Object, Object> propMap = new HashMap<>();
            // A JSONArray is copied into a new ArrayList, while an ArrayList below is wrapped as
            // it is.
            propMap.put("sourceData", new ArrayList<>((List<?>) sourceData));
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            Map<Object, Object> propMap = new HashMap<>();
            propMap.put("sourceData", sourceData);
            return propMap;
        }
        return null;
    }
}
