package kd.scmc.ccm.business.core;

/**
 * What a credit call is about: the bill entity, the operation and the credit action (QUERYBALANCE,
 * CHECK or UPDATE). set() publishes it for the current thread.
 */
public class CreditContext {

    /**
     * The context is per thread and is not passed on to other threads.
     */
    private static final ThreadLocal<CreditContext> CURRENT = new ThreadLocal<>();

    private String entityKey;
    private String operateKey;
    private String creditAction;

    public static void set(CreditContext context) {
        // Null clears the entry instead of storing null, so a reused pooled thread keeps no stale
        // context.
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getCreditAction() {
        return creditAction;
    }

    public void setCreditAction(String creditAction) {
        this.creditAction = creditAction;
    }
}
