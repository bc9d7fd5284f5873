// Stand-in for the application platform: JSON serialization.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Turns data entities into maps of their raw values, with references reduced to ids, and turns
 * collections and object arrays into lists, before fastjson writes them.
 */
public class SerializationUtils {
    /** JSON text of a bean; data entities are written as maps of their values (references as ids). */
    public static String toJsonString(Object obj) {
        ValueFilter plain = (o, name, value) -> plain(value);
        return JSON.toJSONString(plain(obj), plain);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                Object x = d.getRaw(p.getName());
                map.put(p.getName(), x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x));
            }
            return map;
        }
        if (v instanceof Collection || v != null && v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()) {
            List<Object> list = new ArrayList<>();
            if (v instanceof Collection) {
                ((Collection<?>) v).forEach(x -> list.add(plain(x)));
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    list.add(plain(Array.get(v, i)));
                }
            }
            return list;
        }
        return v;
    }
}
