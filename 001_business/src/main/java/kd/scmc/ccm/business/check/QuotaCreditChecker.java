/*
 * Checks the amount or quantity credit of each journal in a group against its archive balance. For
 * each journal that passes it deducts or returns the amount to the archive, so later journals see
 * the updated balance. For amount-type schemes, special-approval amounts per bill from ccm_journal
 * are added to the balance used in the comparison but are not written to the archive. The first
 * journal whose signed amount exceeds that balance returns a failure that carries the balance,
 * amount, unit and a message for its quota type. Otherwise the result stays a success with the
 * group's bill number.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用额度/数量检查器
 */
public class QuotaCreditChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        String quotaType = scheme.getQuotaType().getQuotaType();
        String entityNumber = journalGroup.getMainEntityKey();

        CheckResult checkResult = new CheckResult(scheme, entityNumber);

        // Set default
        checkResult.setSuccess(true);
        // Preset from the group rather than taken from each journal, so it stays the group's bill
        // number even on failure.
        checkResult.setBillno(journalGroup.getBillNo());

        // 特批额度可抵扣可用额度
        Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>();

        // 额度类型为金额时，汇总特批额度
        if ("amount".equals(quotaType)) {
            privilegeAmtMap = calPrivilegeAmt(journalGroup);
        }

        for (Journal journal : journalGroup.getJournals()) {

            // 找到对应档案
            CreditArchive archive = archives.get(journal.getDimensionValue());
            if (archive == null) {
                continue;
            }

            String direction = journal.getDirection();
            // Overwritten for each journal, so the result keeps the direction of the failing
            // journal or of the last journal with an archive.
            checkResult.setDirection(direction);

            // 占用方向为 减，则额度 -= 占用额度
            // 占用方向为 加，则返还额度 +=返还额度
            BigDecimal balance = archive.getBalance();
            if (!privilegeAmtMap.isEmpty()) {
                BigDecimal privilegeAmt = privilegeAmtMap.get(journal.getBillId());
                if (privilegeAmt != null) {
                    // E.g. balance 100 plus 50 of special approval makes the comparison use 150.
                    balance = balance.add(privilegeAmt);
                }
            }

            // Only "REDUCE" keeps the amount positive; any other direction is negated, so a return
            // of 30 fails only when the balance is below -30.
            BigDecimal amount = "REDUCE".equals(direction) ? journal.getAmount() : journal.getAmount().negate();
            String directionStr = "REDUCE".equals(direction)
                ? ResManager.loadKDString("占用", "QuotaCreditChecker_2", "scmc-ccm-business")
                : ResManager.loadKDString("返还", "QuotaCreditChecker_3", "scmc-ccm-business");

            // Only strictly greater fails; an amount equal to the balance passes.
            if (amount.compareTo(balance) > 0) {

                checkResult.setSuccess(false);
                String schemeName = scheme.getRawScheme().getString("name");
                // "privilegeamt" is also shown as money, but it gets no special-approval addition
                // because the map is filled only for "amount".
                if ("amount".equals(quotaType) || "privilegeamt".equals(quotaType)) {

                    long unitId = scheme.getCurrency();
                    DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_currency");
                    int amtPrecision = unit.getInt("amtprecision");
                    String sign = unit.getString("sign");

                    BigDecimal quotaStr = balance.setScale(amtPrecision, RoundingMode.HALF_UP);
                    BigDecimal amountStr = journal.getAmount().setScale(amtPrecision, RoundingMode.HALF_UP);
                    // The shortfall to collect is the signed amount minus the balance; occupying
                    // 120 against 100 gives 20.
                    BigDecimal shortAmtStr = amount.subtract(balance).setScale(amtPrecision, RoundingMode.HALF_UP);

                    String message =
                        ResManager.loadKDString("单据在信控方案：%1$s中对应的信用额度不足，可用额度：%2$s%3$s，"
                            + "本次%4$s额度：%5$s%6$s，需回款额度：%7$s%8$s。", "QuotaCreditChecker_0", "scmc-ccm-business");
                    message = String.format(message, schemeName, sign, quotaStr, directionStr, sign, amountStr,
                        sign, shortAmtStr);

                    checkResult.setBalance(balance);
                    checkResult.setAmount(journal.getAmount());
                    checkResult.setUnit(unitId);
                    checkResult.setMessage(message);
                } else if ("qty".equals(quotaType)) {

                    long unitId = archive.getUnit();
                    DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits");
                    // Ten decimal places are used when the unit cannot be loaded.
                    int qtyPrecision = 10;

                    // 单位精度由档案确定
                    if (unit != null) {
                        qtyPrecision = unit.getInt("precision");
                    }

                    // Uses the archive balance directly, since no special approval applies to
                    // quantity. A quota type other than amount, privilegeamt or qty fails with no
                    // message.
                    BigDecimal quotaStr = archive.getBalance().setScale(qtyPrecision, RoundingMode.HALF_UP);
                    BigDecimal qtyStr = journal.getAmount().setScale(qtyPrecision, RoundingMode.HALF_UP);

                    String message =
                        ResManager.loadKDString("单据在信控方案：%1$s中对应的信用数量不足，可用数量：%2$s，本次%3$s数量：%4$s。",
                            "QuotaCreditChecker_1", "scmc-ccm-business");
                    message = String.format(message, schemeName, quotaStr, directionStr, qtyStr);
                    checkResult.setBalance(archive.getBalance());
                    checkResult.setAmount(journal.getAmount());
                    checkResult.setUnit(unitId);
                    checkResult.setMessage(message);
                }

                return checkResult;
            } else {
                // A direction other than REDUCE or INCREASE passes the check without changing the
                // archive.
                if ("REDUCE".equals(direction)) {
                    archive.reduceBalance(journal.getAmount());
                } else if ("INCREASE".equals(direction)) {
                    archive.increaseBalance(journal.getAmount());
                }
            }
        }

        return checkResult;
    }

    /**
     * Queries ccm_journal rows of quota type privilegeamt whose bill id and entity key appear
     * among the group's journals, and sums their amounts per bill id. The IN filters are
     * independent, so any pairing of a group bill id with a group entity key matches.
     */
    private Map<Long, BigDecimal> calPrivilegeAmt(JournalGroup journalGroup) {
        Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>();
        Set<Long> billIdSet = journalGroup.getJournals().stream().map(Journal::getBillId)
            .collect(Collectors.toSet());
        Set<String> entityKeySet = journalGroup.getJournals().stream().map(Journal::getEntityKey)
            .collect(Collectors.toSet());
        QFilter billIdFilter = new QFilter("billid", "in", billIdSet);
        QFilter entityKeyFilter = new QFilter("entitykey", "in", entityKeySet);
        QFilter quotaTypeFilter = new QFilter("quotatype", "=", "privilegeamt");
        DynamicObjectCollection privilegeJournalInfo =
            QueryServiceHelper.query("ccm_journal", "billid,amount",
                new QFilter[] {billIdFilter, entityKeyFilter, quotaTypeFilter });
        for (DynamicObject privilegeJournal : privilegeJournalInfo) {
            long billId = privilegeJournal.getLong("billid");
            BigDecimal amount = privilegeJournal.getBigDecimal("amount");
            BigDecimal amountSum = privilegeAmtMap.get(billId);
            // Rows for the same bill add up; e.g. 30 and 20 give 50.
            if (amountSum != null) {
                amount = amountSum.add(amount);
            }
            privilegeAmtMap.put(billId, amount);
        }
        return privilegeAmtMap;
    }
}
