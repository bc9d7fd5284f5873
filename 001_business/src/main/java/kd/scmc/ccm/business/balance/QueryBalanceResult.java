/*
 * Plain holder: CreditBalanceQuerier fills schemeId, scheme, dimensionValue and balance for each
 * archive it finds and leaves message null.
 */
package kd.scmc.ccm.business.balance;

import java.math.BigDecimal;

/**
 * Available balance of one archive under one scheme, or only a message when there is none.
 */
public class QueryBalanceResult {

    private Long schemeId;
    /**
     * Set by CreditBalanceQuerier to the raw scheme's name, beside schemeId from the scheme's id.
     */
    private String scheme;
    private String dimensionValue;
    /**
     * Quota minus reductions plus increases, or quota minus overdue, so it can be negative.
     */
    private BigDecimal balance;
    private String message;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
