/*
 * Exposes credit-control operations on bills as a facade over CreditService and turns its results
 * into lists of maps through fastjson. The bill-changing operations (check, update, reduceQuota,
 * increaseQuota, rebuildJournal) each open a required transaction, run the service call inside an
 * audit scope, mark rollback and rethrow on failure, and in finally log elapsed time and call
 * Monitor.clear(). The query operations use only the audit scope and no transaction. Each call
 * builds its own CreditService, so calls share only the static logger and whatever Monitor holds.
 */
package kd.scmc.ccm.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.common.apm.Audit;

public class CreditControlService {

    /**
     * Shared by every method, both for the error logged before a rethrow and for the timing line
     * written in each finally block.
     */
    public static final Log logger = LogFactory.getLog(CreditControlService.class);

    /**
     * Runs the credit check for the given bills and operation key, returning one map per
     * CheckResult as produced by wrapResult.
     */
    public List<Map<String, Object>> check(DynamicObject[] bills, String operateKey) {

        // Taken before the transaction opens, and the finally block runs after the handle is
        // closed, so the cost also covers the transaction's close.
        long beginTime = System.currentTimeMillis();
        // The catch sits inside the transaction's try so that markRollback is called while the
        // handle is still open; the audit resource is already closed by the time the catch runs.
        try (TXHandle tx = TX.required("ccm.check")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.check")) {
                CreditService service = new CreditService();
                List<CheckResult> checkResults = service.check(bills, operateKey);
                return this.wrapResult(checkResults);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                // Rethrowing passes the original failure to the caller, while the outer
                // try-with-resources then closes the handle with rollback marked.
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            long costTime = endTime - beginTime;
            // With 3 bills and 120 ms elapsed this logs "CreditService check:
            // BillCount=3,CostTime=120"; it is written on success and on failure alike.
            String auditMessage =
                    new StringBuilder().append("CreditService check: BillCount=").append(bills.length)
                            .append(",CostTime=").append(costTime).toString();
            logger.info(auditMessage);
            // Sits in finally so it runs whether the check returned or threw.
            Monitor.clear();
        }
    }

    /**
     * Same transaction, rollback and timing pattern as check, but delegates to
     * CreditService.update under the transaction name "ccm.update".
     */
    public List<Map<String, Object>> update(DynamicObject[] bills, String operateKey) {

        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.update")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.reduceQuota")) {
                CreditService service = new CreditService();
                List<CheckResult> checkResults = service.update(bills, operateKey);
                return this.wrapResult(checkResults);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService reduceQuota: BillCount=").append(bills.length)
                            .append(",CostTime=").append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }

    }

    /**
     * Delegates to CreditService.reduceBalance inside transaction "ccm.reduceQuota"; a failure
     * marks rollback so nothing from the call is committed.
     */
    public List<Map<String, Object>> reduceQuota(DynamicObject[] bills, String operateKey) {

        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.reduceQuota")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.reduceQuota")) {
                CreditService service = new CreditService();
                List<CheckResult> checkResults = service.reduceBalance(bills, operateKey);
                return this.wrapResult(checkResults);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService reduceQuota: BillCount=").append(bills.length)
                            .append(",CostTime=").append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }

    }

    /**
     * Mirror of reduceQuota that calls CreditService.increaseBalance inside transaction
     * "ccm.increaseQuota".
     */
    public List<Map<String, Object>> increaseQuota(DynamicObject[] bills, String operateKey) {

        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.increaseQuota")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.increaseQuota")) {
                CreditService service = new CreditService();
                List<CheckResult> checkResults = service.increaseBalance(bills, operateKey);
                return this.wrapResult(checkResults);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService increaseQuota: BillCount=").append(bills.length)
                            .append(",CostTime=").append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }

    }

    /**
     * Returns the service's QueryBalanceResult objects unconverted and opens no transaction;
     * queryBalanceNew makes the same call but returns maps.
     */
    @Deprecated
    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {

        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalance")) {
            CreditService service = new CreditService();
            return service.queryBalance(bill);
        } finally {
            long endTime = System.currentTimeMillis();
            // The label is followed straight by the comma, so 15 ms logs "CreditService
            // queryBalance: ,CostTime=15".
            String auditMessage =
                    new StringBuilder().append("CreditService queryBalance: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }

    }

    /**
     * Queries balances for a scheme id and a set of dimension value strings, returning the raw
     * result objects with no transaction.
     */
    @Deprecated
    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId, Set<String> dimensionvalueStrs) {

        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalancebyScheme")) {
            CreditService service = new CreditService();
            return service.queryBalancebyScheme(schemeId, dimensionvalueStrs);
        } finally {
            // Unlike the bill-based queries, this finally block only logs and does not call
            // Monitor.clear().
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService queryBalancebyScheme: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            
        }

    }

    /**
     * Same service call and audit name as queryBalance, with the results passed through
     * wrapQBResult so callers get maps instead of QueryBalanceResult objects.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryBalanceNew(DynamicObject bill) {

        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalance")) {
            CreditService service = new CreditService();
            return  this.wrapQBResult(service.queryBalance(bill));
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService queryBalance: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }

    }

    /**
     * Map-returning counterpart of queryBalancebyScheme; like it, the finally block logs without
     * calling Monitor.clear().
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryBalancebySchemeNew(Long schemeId, Set<String> dimensionvalueStrs) {

        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalancebyScheme")) {
            CreditService service = new CreditService();
            return this.wrapQBResult(service.queryBalancebyScheme(schemeId, dimensionvalueStrs)) ;
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService queryBalancebyScheme: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            
        }

    }

    /**
     * Rebuilds journal data for the bills inside transaction "ccm.rebuildJournal", with the same
     * rollback-and-rethrow handling as the other bill operations.
     */
    public List<Map<String, Object>> rebuildJournal(DynamicObject[] bills, String operateKey){
        
         long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.rebuildJournal")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.rebuildJournal")) {
                CreditService service = new CreditService();
                List<CheckResult> checkResults = service.rebuildJournal(bills, operateKey);
                return this.wrapResult(checkResults);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            // Unlike check and the quota methods, this message carries no bill count, only the
            // elapsed time.
            String auditMessage =
                    new StringBuilder().append("CreditService rebuildJournal: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }
    }
    
    /**
     * Passes the service's sum result straight to JSON.toJSON and casts it, without going through
     * wrapResult or wrapQBResult; no transaction is opened.
     */
    public List<Map<String, Object>> queryAmountSum(String dimension, List<String> dimensionValues){
         long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryAmountSum")) {
                CreditService service = new CreditService();
                return (List<Map<String, Object>>) JSON.toJSON(service.queryAmountSum(dimension, dimensionValues));
            } finally {
            long endTime = System.currentTimeMillis();
            // The timing line here reuses the "CreditService queryBalance:" label, so in the log
            // it cannot be told apart from balance queries by text alone.
            String auditMessage =
                    new StringBuilder().append("CreditService queryBalance: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    /**
     * Same shape as queryAmountSum, but calls CreditService.queryDaySum and logs under its own
     * label.
     */
    public List<Map<String, Object>> queryDaySum(String dimension, List<String> dimensionValues) {
                 long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryDaySum")) {
                CreditService service = new CreditService();
                return (List<Map<String, Object>>) JSON.toJSON(service.queryDaySum(dimension, dimensionValues));
            } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService queryDaySum: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }
    }
    
    /**
     * Same shape again, converting the result of CreditService.queryOverdueAmt into maps through
     * JSON.toJSON.
     */
    public List<Map<String, Object>> queryOverdueAmt(String dimension, List<String> dimensionValues) {
                 long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryOverdueAmt")) {
                CreditService service = new CreditService();
                return (List<Map<String, Object>>) JSON.toJSON(service.queryOverdueAmt(dimension, dimensionValues));
            } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage =
                    new StringBuilder().append("CreditService queryOverdueAmt: ").append(",CostTime=")
                            .append(endTime - beginTime).toString();
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    /**
     * fastjson's toJSON turns the list into a JSONArray and each result bean into a JSONObject,
     * which is why the unchecked cast to a list of maps is used here.
     */
    private List<Map<String, Object>> wrapQBResult(List<QueryBalanceResult> queryResults) {
        List<Map<String, Object>> resultJSON = (List<Map<String, Object>>) JSON.toJSON(queryResults);
        return resultJSON;

    }
    
    /**
     * Used by every transactional operation, so the map keys callers see are the bean property
     * names fastjson reads from CheckResult.
     */
    private List<Map<String, Object>> wrapResult(List<CheckResult> checkResults) {
        List<Map<String, Object>> checkResultJSON = (List<Map<String, Object>>) JSON.toJSON(checkResults);
        return checkResultJSON;

    }

}
