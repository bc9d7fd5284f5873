package kd.scmc.ccm.business.check;

import java.math.BigDecimal;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * Result of a check, validation or update for one bill under one scheme. When success is false,
 * message is the text for the user; balance, amount and unit (currency or measure unit id) are the
 * figures of the failing comparison.
 */
public class CheckResult {

    private final Long schemeId;
    private final String mainEntityKey;
    /**
     * Defaults to false, so a passing result must be marked successful explicitly.
     */
    private boolean success;
    private String billno;
    private String message;
    private String direction;
    private BigDecimal balance;
    private BigDecimal amount;
    /**
     * A primitive, so "no unit" reads as 0 rather than null.
     */
    private long unit;

    public CheckResult(CreditScheme scheme, String mainEntityKey) {
        // A null scheme leaves schemeId null.
        this.schemeId = scheme == null ? null : scheme.getId();
        this.mainEntityKey = mainEntityKey;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }
}
