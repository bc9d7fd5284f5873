package kd.scmc.ccm.business.setting;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Field;

/**
 * The registration of a bill entity for credit control (ccm_entityconfig): where the credit org
 * sits (header field orgfield, or on entry orgentry), the bill currency field, and per role element
 * the bill field holding the role's value (entry rows element, entrykey, fieldkey).
 */
public class EntityConfig {

    private final String entityKey;
    private final Field orgField;
    private final String currencyField;
    private final Map<String, Field> fields = new HashMap<>();

    public EntityConfig(DynamicObject config) {
        this.entityKey = config.getString("number");
        // Each Field pairs a field key with the entry key it sits on.
        this.orgField = new Field(config.getString("orgfield"), config.getString("orgentry"));
        this.currencyField = config.getString("currencyfield");
        for (DynamicObject row : config.getDynamicObjectCollection("entry")) {
            // There is one field per element. A repeated element keeps its last row.
            fields.put(row.getString("element"), new Field(row.getString("fieldkey"), row.getString("entrykey")));
        }
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Field getOrgField() {
        return orgField;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    /** The bill field mapped to a role element, or null. */
    public Field getField(String element) {
        return fields.get(element);
    }

    /** The bill field mapped to a role type (a role's element is its type), or null. */
    public Field getRoleField(String roleType) {
        return getField(roleType);
    }
}
