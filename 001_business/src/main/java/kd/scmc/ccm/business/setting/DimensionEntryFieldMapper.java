package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * Maps the roles of one dimension to the keys used on entities, forms and reports. Role i (in
 * dimension order) has the role number (its role type), the field key "role&lt;i&gt;" (ccm_archive,
 * ccm_journal, report columns), the filter key "role&lt;i&gt;_s" (report filter), the field type key
 * "roletype&lt;i&gt;" (the field holding the base data entity number of role&lt;i&gt;) and the base data
 * entity number of its values.
 */
public class DimensionEntryFieldMapper {

    private static final String FIELD_PREFIX = "role";
    private static final String TYPE_PREFIX = "roletype";

    private final List<Role> roles;

    public DimensionEntryFieldMapper(Object dimensionId) {
        // The id is parsed through its string form, so a Long or a numeric String both work. A
        // non-numeric id throws NumberFormatException.
        Long id = dimensionId == null ? null : Long.valueOf(String.valueOf(dimensionId));
        Dimension dimension = new DimensionReader().getDimension(id);
        this.roles = dimension.getRoles();
    }

    public List<String> getRoleNumbers() {
        List<String> numbers = new ArrayList<>();
        for (Role role : roles) {
            numbers.add(role.getRoleType());
        }
        return numbers;
    }

    public String getRoleFieldKey(String roleNumber) {
        Role role = byNumber(roleNumber);
        // An unknown role number gives null. The index is the role's 0-based position, so the
        // third role gives "role2".
        return role == null ? null : FIELD_PREFIX + role.getIndex();
    }

    public List<String> getRoleFieldKeys() {
        List<String> keys = new ArrayList<>();
        for (Role role : roles) {
            keys.add(FIELD_PREFIX + role.getIndex());
        }
        return keys;
    }

    public String getRoleFilterKey(String roleNumber) {
        String fieldKey = getRoleFieldKey(roleNumber);
        // For example, "role1" becomes "role1_s". An unknown role gives null.
        return fieldKey == null ? null : fieldKey + "_s";
    }

    public String getFieldTypeKey(String roleNumber) {
        Role role = byNumber(roleNumber);
        return role == null ? null : TYPE_PREFIX + role.getIndex();
    }

    public List<String> getFieldTypeKeys() {
        List<String> keys = new ArrayList<>();
        for (Role role : roles) {
            keys.add(TYPE_PREFIX + role.getIndex());
        }
        return keys;
    }

    /** Base data entity number of a role, given its role number or its field type key. */
    public String getBaseDataKey(String key) {
        // The key is tried as a role number first, then as a type key such as "roletype0". A role
        // number equal to some type key resolves to that number's role.
        Role role = byNumber(key);
        if (role == null) {
            role = byKey(TYPE_PREFIX, key);
        }
        return role == null ? null : role.getBaseDataKey();
    }

    /** Base data entity number of the role behind a field key such as "role0". */
    public String getFieldBaseDataKey(String roleFieldKey) {
        Role role = byKey(FIELD_PREFIX, roleFieldKey);
        return role == null ? null : role.getBaseDataKey();
    }

    public LocaleString getRoleDisplayName(String roleFieldKey) {
        Role role = byKey(FIELD_PREFIX, roleFieldKey);
        // An unmapped key is shown as its own display name rather than as null.
        return new LocaleString(role == null ? roleFieldKey : role.getRoleName());
    }

    private Role byNumber(String roleNumber) {
        for (Role role : roles) {
            // Matching ignores case and the first match wins. A null number is compared as the
            // text "null".
            if (role.getRoleType().equalsIgnoreCase(String.valueOf(roleNumber))) {
                return role;
            }
        }
        return null;
    }

    private Role byKey(String prefix, String key) {
        for (Role role : roles) {
            // Matching ignores case, so "ROLE0" finds role0. A null key matches nothing.
            if ((prefix + role.getIndex()).equalsIgnoreCase(key)) {
                return role;
            }
        }
        return null;
    }
}
