// Stand-in for the application platform: a data entity; values by property name, base data held by id and loaded on first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    /** A new object with the default value of every property (empty entries). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p)._collectionItemPropertyType, this));
            } else if (p instanceof MulBasedataProp) {
                values.put(p.getName(), new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this));
            } else {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object whose entry holds this row, or null. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * The value of a property. A key held as it is (a flat query row's "scheme.id") is returned
     * directly; otherwise a dotted path goes through references ("scheme.checktype.number").
     * "x_id" gives the id of base data field x.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            Object v = values.get(path);
            DynamicProperty p = type.getProperty(path);
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                DynamicObject ref = DataStore.get(((BasedataProp) p).getBaseEntityId(this), v);
                if (ref != null) {
                    values.put(path, ref);
                    return ref;
                }
            }
            return v;
        }
        if (path.endsWith("_id") && type.getProperty(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            return DataStore.normId(values.get(path.substring(0, path.length() - 3)));
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest)) {
                return head;
            }
        }
        return null;
    }

    /** The value as stored, without loading references. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** Sets a value; a dotted path sets it on the referenced object. Base data may be set by id. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot > 0 && !values.containsKey(path) && get(path.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(path.substring(0, dot))).set(path.substring(dot + 1), value);
            return;
        }
        DynamicProperty p = type.getProperty(path);
        if (p instanceof BasedataProp) {
            value = p.convert(value);
            if (type.getProperty(path + "_id") != null) {
                values.put(path + "_id", DataStore.normId(value));
            }
        }
        values.put(path, value);
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /** 0 for null; a referenced object gives its id. */
    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    /** BigDecimal.ZERO for null. */
    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public Date getDate(String path) {
        return (Date) new DateTimeProp().convert(get(path));
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && (Boolean) new BooleanProp().convert(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        values.forEach((k, v) -> sb.append(k).append('=')
                .append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", "));
        return sb.append('}').toString();
    }
}
