/*
 * Plain mutable holder without logic: setters store, getters return, and all seven fields are null
 * until set.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * Credit days of one normal archive valid today: quota days, temporary days and current maximum overdue days.
 */
public class QueryDaySumResult {

    private String dimension;
    private String dimensionValue;
    private String scheme;
    /**
     * Null until set, so unboxing an unset id into a long throws NullPointerException.
     */
    private Long schemeId;
    /**
     * Days are held as BigDecimal rather than an integer type, so fractional day counts pass
     * through unchanged.
     */
    private BigDecimal quotaDay;
    private BigDecimal quotaTmpDay;
    /**
     * Stored as given; nothing here compares it with quotaDay or quotaTmpDay.
     */
    private BigDecimal maxOverdueDay;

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

    public BigDecimal getQuotaDay() {
        return quotaDay;
    }

    public void setQuotaDay(BigDecimal quotaDay) {
        this.quotaDay = quotaDay;
    }

    public BigDecimal getQuotaTmpDay() {
        return quotaTmpDay;
    }

    public void setQuotaTmpDay(BigDecimal quotaTmpDay) {
        this.quotaTmpDay = quotaTmpDay;
    }

    public BigDecimal getMaxOverdueDay() {
        return maxOverdueDay;
    }

    public void setMaxOverdueDay(BigDecimal maxOverdueDay) {
        this.maxOverdueDay = maxOverdueDay;
    }
}
