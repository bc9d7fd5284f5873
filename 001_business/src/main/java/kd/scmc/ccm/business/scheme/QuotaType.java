package kd.scmc.ccm.business.scheme;

/**
 * The quota type of a scheme, taken from its check type (ccm_checktype.quotatype): amount, qty,
 * privilegeamt, days or overdueamt.
 */
public class QuotaType {

    /**
     * Stored as given, null included; nothing checks it against the five known quota types.
     */
    private final String quotaType;

    public QuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getQuotaType() {
        return quotaType;
    }
}
