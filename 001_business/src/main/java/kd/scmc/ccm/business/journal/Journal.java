/*
 * Holds one credit journal line as a mutable bean filled through its setters.
 * CreditPluginProxy.buildJournals creates one per bill or entry row and check entry.
 * CreditPluginProxy.update later reads the direction and amount to move the sums of the archive
 * found by the dimension value. A journal of a bill sits in a JournalGroup together with the
 * bill's other journals under the same scheme.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * One credit journal line: which archive (scheme and dimension value) a bill moves, by which
 * operation, in which direction (REDUCE or INCREASE) and by how much. A journal loaded from
 * ccm_journal keeps its row id.
 */
public class Journal {

    private CreditScheme scheme;
    private DimensionValue dimensionValue;
    private String entityKey;
    private long billId;
    private String billNo;
    private String op;
    private String direction;
    /**
     * Starts at zero; buildJournals always sets it from toDecimal, so update can negate it. For
     * quota type amount it holds the value converted to the scheme currency, otherwise the formula
     * value as evaluated.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Set by buildJournals only when the quota type is amount and the registration has a currency
     * field; it stays null otherwise.
     */
    private Long billCurrency;
    /**
     * The formula value before any currency conversion, so for amount schemes it differs from
     * amount whenever a rate applies.
     */
    private BigDecimal billAmount;
    private Object id;

    public CreditScheme getScheme() {
        return scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(DimensionValue dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    /** The bill entity; journals are always written for the bill's main entity. */
    public String getMainEntityKey() {
        return entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getBillCurrency() {
        return billCurrency;
    }

    public void setBillCurrency(Long billCurrency) {
        this.billCurrency = billCurrency;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }
}
