// Stand-in for the application platform: the in-memory database: stored objects per entity, seeded from JSON.
package kd.bos.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's records in memory in storing order, keyed by a normalized id. The rows, get,
 * select, currentUser and save methods pass objects through copy, which holds base data as ids,
 * while stored hands out the stored objects themselves. Each put or delete registers an undo step
 * with TX.onWrite, and restore replays it. New ids come from one counter shared by the whole
 * process: the first one handed out is 100001, and the counter is raised past any larger numeric
 * id it sees.
 */
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100000L;

    /** Removes every stored object. */
    public static synchronized void clear() {
        DATA.clear();
    }

    /** Stores the records of {"entity": [ {record}, ... ], ...}. */
    public static synchronized void seed(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : all.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object rec : all.getJSONArray(entity)) {
                put(fromJson(type, (JSONObject) rec));
            }
        }
    }

    /** Seeds the JSON file at that classpath path. */
    public static void seedResource(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(p)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + path);
            }
            seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the stored objects of the entity, in storing order. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(copy(o, o.getDataEntityType()));
        }
        return list;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        DynamicObject o = table(entity).get(key(entity, id));
        return o == null ? null : copy(o, o.getDataEntityType());
    }

    /** Copies of the stored objects that pass all filters (null filters are skipped). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (QFilter.testAll(filters, o, Collections.emptyMap())) {
                list.add(copy(o, o.getDataEntityType()));
            }
        }
        return list;
    }

    /** The stored objects themselves (read only), for queries. */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The user the stand-in runs as: the first stored bos_user record, or null when none is stored. */
    public static synchronized DynamicObject currentUser() {
        DynamicObject user = table("bos_user").values().stream().findFirst().orElse(null);
        return user == null ? null : copy(user, user.getDataEntityType());
    }

    /**
     * Saves the object: new ids for it and its entry rows are written back, an empty creator is filled with
     * the current user, then a copy is stored.
     */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        if (obj.getDataEntityType().getProperty("creator") != null && obj.getRaw("creator") == null) {
            obj.set("creator", normId(currentUser()));
        }
        DynamicObjectType type = EntityMetadataCache.find(obj.getDataEntityType().getName());
        put(copy(obj, type == null ? obj.getDataEntityType() : type));
    }

    /** Deletes the stored object; true when there was one. */
    public static synchronized boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> t = table(entity);
        Object k = key(entity, id);
        DynamicObject old = t.remove(k);
        if (old != null) {
            TX.onWrite(() -> restore(entity, k, old));
        }
        return old != null;
    }

    /** Ids as Long (numbers) or String; a referenced object gives its id. */
    public static Object normId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    private static long newId() {
        return ++nextId;
    }

    /**
     * Values at a path of an object: dotted paths go through base data, every row of an entry
     * (or the row bound for it) and every item of a multi base data field. Base data give ids.
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        if (obj == null) {
            out.add(null);
            return out;
        }
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty p = type.getProperty(path);
        int dot = path.indexOf('.');
        if (p != null || dot < 0) {
            Object v = p instanceof BasedataProp || p == null && path.equals("id") ? normId(obj.getRaw(path)) : obj.get(path);
            if (p instanceof MulBasedataProp) {
                for (DynamicObject item : v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v) {
                    out.add(normId(item.getRaw("fbasedataid")));
                }
            } else if (!(v instanceof DynamicObjectCollection)) {
                out.add(v);
            }
            return out;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty hp = type.getProperty(head);
        if (hp instanceof EntryProp || hp instanceof MulBasedataProp) {
            Collection<DynamicObject> rows = bound.containsKey(head) ? Collections.singletonList(bound.get(head))
                    : obj.getDynamicObjectCollection(head);
            for (DynamicObject row : rows) {
                out.addAll(values(row, rest, bound));
            }
            return out;
        }
        // References are looked up here, not through get(), so stored objects never keep loaded copies.
        Object v = hp instanceof BasedataProp && !(obj.getRaw(head) instanceof DynamicObject)
                ? get(((BasedataProp) hp).getBaseEntityId(obj), obj.getRaw(head)) : obj.get(head);
        if (v == null && hp instanceof BasedataProp) {
            v = obj.getRaw(head);
        }
        if (v instanceof DynamicObject) {
            return values((DynamicObject) v, rest, bound);
        }
        out.add(v != null && "id".equals(rest) ? normId(v) : null);
        return out;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(String entity, Object id) {
        Object k = normId(id);
        // Numeric strings match numeric keys: "123" becomes 123L unless a record is already stored
        // under the string "123" itself.
        if (k instanceof String && !table(entity).containsKey(k) && ((String) k).matches("-?\\d+")) {
            return Long.valueOf((String) k);
        }
        return k;
    }

    private static void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        Object id = normId(obj.getPkValue());
        obj.set("id", id);
        if (obj.getDataEntityType().getProperty("masterid") != null && obj.getLong("masterid") == 0L) {
            obj.set("masterid", id);
        }
        DynamicObject old = table(entity).put(id, obj);
        TX.onWrite(() -> restore(entity, id, old));
    }

    private static synchronized void restore(String entity, Object k, DynamicObject old) {
        if (old == null) {
            table(entity).remove(k);
        } else {
            table(entity).put(k, old);
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object id = normId(obj.getPkValue());
        if (id == null || id.equals(0L)) {
            obj.set("id", newId());
        } else if (id instanceof Long) {
            nextId = Math.max(nextId, (Long) id);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(p.getName())) {
                    assignIds(row);
                    row.set("seq", ++seq);
                }
            }
        }
    }

    /** A copy holding base data as ids, entries as copied rows, multi base data as id items. */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            String name = ip.getName();
            Object v = src.getRaw(name);
            if (ip instanceof EntryProp) {
                DynamicObjectCollection to = (DynamicObjectCollection) o.getRaw(name);
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        to.add(copy(row, ((EntryProp) ip)._collectionItemPropertyType));
                    }
                }
            } else if (ip instanceof MulBasedataProp) {
                DynamicObjectCollection to = (DynamicObjectCollection) o.getRaw(name);
                if (v != null) {
                    for (DynamicObject item : (DynamicObjectCollection) v) {
                        boolean isItem = item.getDataEntityType().getProperty("fbasedataid") != null;
                        Object ref = isItem ? item.getRaw("fbasedataid") : item;
                        to.add(mulItem(((MulBasedataProp) ip).getItemType(), isItem ? item.getRaw("pkid") : null, ref));
                    }
                }
            } else if (ip instanceof BasedataProp) {
                o.set(name, normId(v));
            } else {
                o.set(name, v);
            }
        }
        return o;
    }

    private static DynamicObject mulItem(DynamicObjectType itemType, Object pkid, Object ref) {
        DynamicObject item = new DynamicObject(itemType);
        item.set("pkid", pkid == null || Long.valueOf(0L).equals(pkid) ? newId() : pkid);
        item.set("fbasedataid", normId(ref));
        return item;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject rec) {
        DynamicObject o = new DynamicObject(type);
        for (String key : rec.keySet()) {
            DynamicProperty p = type.getProperty(key);
            Object raw = rec.get(key);
            if (p == null) {
                throw new IllegalArgumentException("No field " + key + " in " + type.getName());
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.getRaw(key);
                for (Object r : (JSONArray) raw) {
                    DynamicObject row = fromJson(((EntryProp) p)._collectionItemPropertyType, (JSONObject) r);
                    assignIds(row);
                    rows.add(row);
                }
            } else if (p instanceof MulBasedataProp) {
                MulBasedataDynamicObjectCollection items = (MulBasedataDynamicObjectCollection) o.getRaw(key);
                for (Object id : (JSONArray) raw) {
                    items.add(mulItem(((MulBasedataProp) p).getItemType(), null, id));
                }
            } else {
                o.set(key, p.convert(raw));
            }
        }
        return o;
    }
}
