package kd.scmc.ccm.common.enums;

/**
 * Bill status: "A" saved, "C" audited.
 */
public enum StatusEnum {
    SAVE("A"),
    /**
     * This is the status value SchemeValidator requires of a scheme.
     */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
