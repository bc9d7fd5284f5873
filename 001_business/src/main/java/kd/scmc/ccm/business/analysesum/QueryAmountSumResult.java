/*
 * Plain mutable holder with no logic: each setter stores its argument, each getter returns it,
 * every field stays null until set, and with no equals or hashCode of its own two results compare
 * by identity.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * Credit amount of one normal archive valid today: quota, temporary quota, reduced, increased and available amount.
 */
public class QueryAmountSumResult {

    /**
     * Dimension and dimension value are kept as text only, not as Dimension or DimensionValue
     * objects.
     */
    private String dimension;
    private String dimensionValue;
    private String scheme;
    /**
     * Boxed ids may be null, so unboxing an unset one into a long throws NullPointerException.
     */
    private Long schemeId;
    /**
     * currency and currencyId are set separately, and nothing here keeps them naming the same
     * currency.
     */
    private String currency;
    private Long currencyId;
    /**
     * Amounts start null rather than zero, so code that sums them has to handle an unset amount
     * before calling add.
     */
    private BigDecimal quotaAmt;
    private BigDecimal quotaTmpAmt;
    private BigDecimal reduceAmt;
    private BigDecimal increaseAmt;
    /**
     * Stored as given: the class does not derive it from the quota, temporary, reduced or
     * increased amounts.
     */
    private BigDecimal availableQuotaAmt;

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

    public BigDecimal getQuotaAmt() {
        return quotaAmt;
    }

    public void setQuotaAmt(BigDecimal quotaAmt) {
        this.quotaAmt = quotaAmt;
    }

    public BigDecimal getQuotaTmpAmt() {
        return quotaTmpAmt;
    }

    public void setQuotaTmpAmt(BigDecimal quotaTmpAmt) {
        this.quotaTmpAmt = quotaTmpAmt;
    }

    public BigDecimal getReduceAmt() {
        return reduceAmt;
    }

    public void setReduceAmt(BigDecimal reduceAmt) {
        this.reduceAmt = reduceAmt;
    }

    public BigDecimal getIncreaseAmt() {
        return increaseAmt;
    }

    public void setIncreaseAmt(BigDecimal increaseAmt) {
        this.increaseAmt = increaseAmt;
    }

    public BigDecimal getAvailableQuotaAmt() {
        return availableQuotaAmt;
    }

    public void setAvailableQuotaAmt(BigDecimal availableQuotaAmt) {
        this.availableQuotaAmt = availableQuotaAmt;
    }
}
