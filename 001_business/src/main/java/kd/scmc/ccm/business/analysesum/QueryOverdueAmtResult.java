/*
 * Plain mutable holder without logic: each setter stores its argument, each getter returns it, and
 * with no equals or hashCode of its own two results compare by identity.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * Overdue amount of one normal archive valid today: quota, temporary and actual overdue amount in the scheme currency.
 */
public class QueryOverdueAmtResult {

    private String dimension;
    private String dimensionValue;
    private String scheme;
    /**
     * Boxed id, null until set, so reading it unchecked into a long throws NullPointerException.
     */
    private Long schemeId;
    /**
     * currency and currencyId are set one by one, and nothing keeps them naming the same currency.
     */
    private String currency;
    private Long currencyId;
    /**
     * The three amounts start null rather than zero, so callers summing or comparing them must
     * handle the unset case.
     */
    private BigDecimal quotaOverdueAmt;
    private BigDecimal tmpOverdueAmt;
    /**
     * Stored as given; the class neither derives it from nor checks it against the quota and
     * temporary overdue amounts.
     */
    private BigDecimal actualOverdueAmt;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getQuotaOverdueAmt() {
        return quotaOverdueAmt;
    }

    public void setQuotaOverdueAmt(BigDecimal quotaOverdueAmt) {
        this.quotaOverdueAmt = quotaOverdueAmt;
    }

    public BigDecimal getTmpOverdueAmt() {
        return tmpOverdueAmt;
    }

    public void setTmpOverdueAmt(BigDecimal tmpOverdueAmt) {
        this.tmpOverdueAmt = tmpOverdueAmt;
    }

    public BigDecimal getActualOverdueAmt() {
        return actualOverdueAmt;
    }

    public void setActualOverdueAmt(BigDecimal actualOverdueAmt) {
        this.actualOverdueAmt = actualOverdueAmt;
    }
}
