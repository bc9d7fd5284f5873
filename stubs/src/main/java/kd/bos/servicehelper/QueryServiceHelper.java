// Stand-in for the application platform: flat queries over the in-memory store (base data as ids, one row per entry row).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Rows keyed by the select items as written ("scheme.id", or the alias of "x as y"). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> cols = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String[] c : cols) {
            rowType.addProperty(new DynamicProperty(c[1]));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] values : rows(entityName, cols, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < cols.size(); i++) {
                row.set(cols.get(i)[1], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !rows(entityName, new ArrayList<>(), filters).isEmpty();
    }

    /** The query rows as a data set; orderBys like "billno, createtime desc". */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<String[]> cols = columns(selectFields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(cols.get(i)[1], DataType.of(javaType(type, cols.get(i)[0])));
        }
        List<Object[]> rows = rows(entityName, cols, filters);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            String[] keys = orderBys.split(",");
            for (int k = keys.length - 1; k >= 0; k--) {
                String[] kv = keys[k].trim().split("\\s+");
                int idx = indexOf(cols, kv[0]);
                Comparator<Object[]> c = Comparator.comparing(r -> (Comparable<Object>) r[idx],
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                rows.sort(kv.length > 1 && "desc".equalsIgnoreCase(kv[1]) ? c.reversed() : c);
            }
        }
        return DataSet.of(new RowMeta(fields), rows);
    }

    private static int indexOf(List<String[]> cols, String key) {
        for (int i = 0; i < cols.size(); i++) {
            if (cols.get(i)[1].equals(key) || cols.get(i)[0].equals(key)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Order key not selected: " + key);
    }

    /** Select items as {path, key}. */
    private static List<String[]> columns(String selectFields) {
        List<String[]> cols = new ArrayList<>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String s = item.trim();
            if (!s.isEmpty()) {
                String[] parts = s.split("(?i)\\s+as\\s+");
                cols.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        return cols;
    }

    /** Value rows of the objects (and entry rows, where an entry is named) that pass the filters. */
    private static List<Object[]> rows(String entityName, List<String[]> cols, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> paths = new ArrayList<>();
        cols.forEach(c -> paths.add(c[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        String entry = null;
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (entry == null && dot > 0 && type.getProperty(p.substring(0, dot)) instanceof EntryProp) {
                entry = p.substring(0, dot);
            }
        }
        List<Object[]> out = new ArrayList<>();
        // Every stored object of the entity is scanned and tested against the filters in memory,
        // and only the first entry named in a select item or filter is flattened into rows. The
        // platform instead turns the query into a database query.
        for (DynamicObject obj : DataStore.stored(entityName)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject er : entryRows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                if (entry != null) {
                    bound.put(entry, er);
                }
                if (!QFilter.testAll(filters, obj, bound)) {
                    continue;
                }
                Object[] values = new Object[cols.size()];
                for (int i = 0; i < values.length; i++) {
                    List<Object> vs = DataStore.values(obj, cols.get(i)[0], bound);
                    values[i] = vs.isEmpty() ? null : vs.get(0);
                }
                out.add(values);
            }
        }
        return out;
    }

    /** Java type of a path's values: ids Long (String for text ids), else the field's type. */
    private static Class<?> javaType(DynamicObjectType type, String path) {
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            if (type == null) {
                return Object.class;
            }
            p = type.getProperty(seg);
            if (p instanceof EntryProp) {
                type = ((EntryProp) p)._collectionItemPropertyType;
            } else if (p instanceof BasedataProp) {
                type = EntityMetadataCache.find(((BasedataProp) p).getBaseEntityId());
            } else {
                type = null;
            }
        }
        if (p instanceof BasedataProp) {
            return type != null && type.getProperty("id") instanceof TextProp ? String.class : Long.class;
        }
        return p == null ? Object.class : p.getPropertyType();
    }
}
