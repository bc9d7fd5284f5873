package kd.scmc.ccm.business.core;

/**
 * One role of a dimension (a ccm_dimension entry row): its type (the role number, e.g. CUSTOMER or
 * CUSUNICODE), its name, the base data entity of its values and its position in the dimension.
 * The role type is also the element that a bill registration (ccm_entityconfig) maps to a bill field.
 */
public class Role {

    private final String roleType;
    private final String roleName;
    private final String baseDataKey;
    private final int index;

    public Role(String roleType, String roleName, String baseDataKey, int index) {
        this.roleType = roleType;
        this.roleName = roleName;
        this.baseDataKey = baseDataKey;
        this.index = index;
    }

    public String getRoleType() {
        return roleType;
    }

    /**
     * Same value as getRoleType(). The role type is the key under which EntityConfig.getField
     * looks up the bill field that holds this role's value.
     */
    public String getElement() {
        return roleType;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getBaseDataKey() {
        return baseDataKey;
    }

    public int getIndex() {
        return index;
    }
}
