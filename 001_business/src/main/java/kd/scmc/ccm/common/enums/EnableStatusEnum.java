package kd.scmc.ccm.common.enums;

/**
 * Enable status of base data such as credit schemes and strategies; "1" means enabled.
 */
public enum EnableStatusEnum {
    /**
     * This matches the literal "1" that SchemeValidator and getSchemes compare enable against.
     */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
