// Stand-in for the application platform: the form's data model; setValue converts the value, loads base data set by id, fires propertyChanged.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class BillModel implements IBillModel {
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, IDataEntityProperty> fields = new HashMap<>();
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> listener;
    private boolean importing;
    private List<String> unknown;

    public BillModel(MainEntityType type) {
        setDataEntityType(type);
    }

    // Header fields, entries and the fields of each entry's rows, by key.
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        fields.clear();
        entryOf.clear();
        for (IDataEntityProperty p : type.getProperties()) {
            fields.put(p.getName(), p);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty ip : ((EntryProp) p)._collectionItemPropertyType.getProperties()) {
                    if (!fields.containsKey(ip.getName())) {
                        fields.put(ip.getName(), ip);
                        entryOf.put(ip.getName(), p.getName());
                    }
                }
            }
        }
    }

    public void setPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    // A new data entity of the current type; a new bill gets one blank row in each entry, its org the current user's.
    public DynamicObject newDataEntity(boolean entryRows) {
        DynamicObject obj = new DynamicObject(type);
        DynamicObject user = DataStore.currentUser();
        if (user != null && type.getProperty("org") instanceof BasedataProp) {
            obj.set("org", user.getRaw("org"));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (entryRows && p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).add(new DynamicObject(((EntryProp) p)._collectionItemPropertyType));
            }
        }
        return obj;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                currentRows.put(p.getName(), data.getDynamicObjectCollection(p.getName()).isEmpty() ? -1 : 0);
            }
        }
    }

    // Copy of a bill as a new bill: no ids, billstatus A, entry rows and multi base data items copied, other values
    // as they are.
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType t = src.getDynamicObjectType();
        DynamicObject dst = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "pkid".equals(name)) {
                continue;
            }
            Object value = "billstatus".equals(name) ? "A" : src.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else {
                dst.set(name, value);
            }
        }
        return dst;
    }

    /** The entry an entry field belongs to; null for header fields. */
    public String entryOf(String key) {
        return entryOf.get(key);
    }

    /** The entity a base data field refers to; an item class field's from its type field (current row, else header). */
    public String refEntity(String key) {
        IDataEntityProperty p = field(key);
        if (p instanceof MulBasedataProp) {
            return ((MulBasedataProp) p).getBaseEntityId();
        }
        String entry = entryOf.get(key);
        DynamicObject owner = entry == null ? data : rowAt(entry, getEntryCurrentRowIndex(entry));
        return p instanceof BasedataProp && owner != null ? entityOf((BasedataProp) p, owner) : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return fields.get(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf.get(key);
        return entry == null ? getValue(key, -1) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty p = field(key);
        String entry = entryOf.get(key);
        if (entry == null) {
            return p instanceof EntryProp ? data.getDynamicObjectCollection(key) : data.get(key);
        }
        DynamicObject owner = rowAt(entry, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf.get(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        field(key);
        String entry = entryOf.get(key);
        DynamicObject owner = entry == null ? data : rowAt(entry, row);
        if (owner != null) {
            setOn(owner, key, value);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        EntryProp entry = (EntryProp) field(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(entry._collectionItemPropertyType));
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    // Writes an import source row: header fields, then entries given as lists of row maps; no change events.
    // Base data given as a map is looked up by its "id", else "number", else "name"; returns a message for each
    // base data value that names no record.
    public List<String> importData(Map<String, Object> source) {
        importing = true;
        unknown = new ArrayList<>();
        try {
            writeRow(data, null, source);
            for (Map.Entry<String, Object> e : source.entrySet()) {
                if (fields.get(e.getKey()) instanceof EntryProp && e.getValue() instanceof Collection) {
                    EntryProp entry = (EntryProp) fields.get(e.getKey());
                    for (Object src : (Collection<?>) e.getValue()) {
                        DynamicObject row = new DynamicObject(entry._collectionItemPropertyType);
                        data.getDynamicObjectCollection(e.getKey()).add(row);
                        if (src instanceof Map) {
                            writeRow(row, e.getKey(), (Map<?, ?>) src);
                        }
                    }
                }
            }
        } finally {
            importing = false;
        }
        setDataEntity(data);
        return unknown;
    }

    private void writeRow(DynamicObject owner, String entry, Map<?, ?> source) {
        // Plain values first, so that an item class field finds its type field already written.
        for (int pass = 0; pass < 2; pass++) {
            for (Map.Entry<?, ?> e : source.entrySet()) {
                String key = String.valueOf(e.getKey());
                IDataEntityProperty p = fields.get(key);
                boolean ref = p instanceof BasedataProp || p instanceof MulBasedataProp;
                if (p != null && !(p instanceof EntryProp) && Objects.equals(entryOf.get(key), entry) && ref == (pass == 1)) {
                    setOn(owner, key, e.getValue());
                }
            }
        }
    }

    private IDataEntityProperty field(String key) {
        IDataEntityProperty p = fields.get(key);
        if (p == null) {
            throw new IllegalArgumentException("Field " + key + " does not exist on " + type.getName());
        }
        return p;
    }

    private DynamicObject rowAt(String entry, int row) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private void setOn(DynamicObject owner, String key, Object value) {
        IDataEntityProperty p = fields.get(key);
        Object newValue;
        boolean changed;
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection items = owner.getDynamicObjectCollection(key);
            List<Object> oldIds = itemIds(items);
            List<DynamicObject> newItems = value == null ? new ArrayList<>() : items((MulBasedataProp) p, value);
            items.clear();
            items.addAll(newItems);
            changed = !oldIds.equals(itemIds(items));
            newValue = items;
        } else {
            Object old = owner.get(key);
            newValue = convert(p, value, owner);
            owner.set(key, newValue);
            changed = !same(old, newValue);
        }
        if (changed && !importing && listener != null) {
            listener.accept(new PropertyChangedArgs(p, new ChangeData[] { new ChangeData(newValue) }));
        }
    }

    private Object convert(IDataEntityProperty p, Object value, DynamicObject owner) {
        if (value == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            String entity = entityOf((BasedataProp) p, owner);
            DynamicObject obj = ref(entity, value);
            if (obj == null && importing) {
                unknown.add("Field " + p.getName() + ": no " + entity + " record " + value);
            }
            return obj;
        }
        return ((DynamicProperty) p).convert(value);
    }

    // An item class field takes its entity from its type field, on the same row if the row has it, else on the header.
    private String entityOf(BasedataProp p, DynamicObject owner) {
        if (!(p instanceof ItemClassProp)) {
            return p.getBaseEntityId(owner);
        }
        String typeField = ((ItemClassProp) p).getTypePropName();
        Object t = owner.getDynamicObjectType().getProperty(typeField) != null ? owner.get(typeField) : data.get(typeField);
        return t instanceof DynamicObject ? String.valueOf(((DynamicObject) t).getPkValue()) : t == null ? null : t.toString();
    }

    private DynamicObject ref(String entity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (entity == null) {
            return null;
        }
        if (!(value instanceof Map)) {
            return DataStore.get(entity, value);
        }
        Map<?, ?> m = (Map<?, ?>) value;
        for (String k : new String[] { "id", "number", "name" }) {
            Object v = m.get(k);
            if (v == null) {
                continue;
            }
            if (!"id".equals(k)) {
                List<DynamicObject> found = DataStore.select(entity, new QFilter[] { new QFilter(k, "=", v) });
                if (found.isEmpty()) {
                    return null;
                }
                v = found.get(0).getPkValue();
            }
            return DataStore.get(entity, v);
        }
        return null;
    }

    // Items of a multi base data field: item rows are kept, base data objects and ids are wrapped into item rows.
    private List<DynamicObject> items(MulBasedataProp p, Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
        List<DynamicObject> items = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof DynamicObject && ((DynamicObject) v).getDynamicObjectType().getProperty("fbasedataid") != null) {
                items.add((DynamicObject) v);
                continue;
            }
            DynamicObject obj = ref(p.getBaseEntityId(), v);
            if (obj != null) {
                DynamicObject item = new DynamicObject(p.getItemType());
                item.set("fbasedataid", obj);
                item.set("fbasedataid_id", obj.getPkValue());
                items.add(item);
            }
        }
        return items;
    }

    private static List<Object> itemIds(DynamicObjectCollection items) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject item : items) {
            ids.add(item.get("fbasedataid_id"));
        }
        return ids;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
