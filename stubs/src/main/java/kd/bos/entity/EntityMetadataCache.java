// Stand-in for the application platform: entity metadata, read once from classpath metadata/<number>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    /** The entity's metadata; an unknown number throws. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = find(number);
        if (t == null) {
            throw new KDBizException("No metadata for entity " + number);
        }
        return t;
    }

    /** The entity's operations: maps with "key", "type" and "name" (a locale map). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        return getDataEntityType(number).getOperations();
    }

    /** The entity's metadata, or null when there is no metadata/<number>.json. */
    public static synchronized MainEntityType find(String number) {
        if (number == null) {
            return null;
        }
        if (!CACHE.containsKey(number)) {
            CACHE.put(number, read(number));
        }
        return CACHE.get(number);
    }

    private static MainEntityType read(String number) {
        String text;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        MainEntityType t = new MainEntityType(number);
        t.setDisplayName(new LocaleString(json.containsKey("name") ? json.getString("name") : number));
        addFields(t, json.getJSONObject("fields"));
        if (json.getBooleanValue("masterid") && t.getProperty("masterid") == null) {
            t.addProperty(new LongProp("masterid"));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType rowType = new EntityType(key);
                addFields(rowType, entries.getJSONObject(key));
                rowType.addProperty(new IntegerProp("seq"));
                t.addProperty(new EntryProp(key, rowType));
            }
        }
        if (json.getJSONArray("operations") != null) {
            for (Object o : json.getJSONArray("operations")) {
                Map<String, Object> op = new LinkedHashMap<>((JSONObject) o);
                Object name = op.get("name");
                if (!(name instanceof Map)) {
                    Map<String, Object> locale = new LinkedHashMap<>();
                    locale.put("zh_CN", name == null ? op.get("key") : name);
                    op.put("name", locale);
                }
                t.getOperations().add(op);
            }
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((k, v) -> t.getControls().put(k, String.valueOf(v)));
        }
        t.setReport(json.getJSONObject("report"));
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        boolean textId = fields != null && "text".equals(fields.getString("id"));
        t.addProperty(textId ? new TextProp("id") : new LongProp("id"));
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            if (!"id".equals(key)) {
                t.addProperty(property(t.getName(), key, fields.getString(key)));
            }
        }
    }

    private static DynamicProperty property(String entity, String name, String type) {
        int colon = type.indexOf(':');
        String kind = colon < 0 ? type : type.substring(0, colon);
        String arg = colon < 0 ? null : type.substring(colon + 1);
        switch (kind) {
            case "text":
                return new TextProp(name);
            case "combo":
                return new ComboProp(name);
            case "mulcombo":
                return new MulComboProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "bigint":
                return new BigIntProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "amount":
                return new AmountProp(name);
            case "qty":
                return new QtyProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "basedata":
                return new BasedataProp(name, arg);
            case "mulbasedata":
                return new MulBasedataProp(name, arg);
            case "itemclass":
                return new ItemClassProp(name, arg);
            default:
                throw new IllegalArgumentException("Unknown field type " + type + " of " + entity + "." + name);
        }
    }
}
