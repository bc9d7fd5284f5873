/*
 * Checks overdue days or overdue amount per archive, treating the archive quota as the allowance
 * and a negative balance as the amount by which it is exceeded. For day-type schemes it first sums
 * the special-approval days each bill has in ccm_journal and subtracts them from that excess. The
 * first journal whose excess stays above zero returns a failed result, with a message chosen by
 * quota type and naming an overdue bill found through OverDueDayHelper. Archives are read but
 * never changed.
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.overdue.OverDueDayHelper;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期检查器 <br>
 */
public class OverdueChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        String quotaType = scheme.getQuotaType().getQuotaType();
        String entityNumber = journalGroup.getMainEntityKey();
        CheckResult checkResult = new CheckResult(scheme, entityNumber);
        checkResult.setSuccess(true);
        // Stays empty unless the quota type is "days", so an amount-type scheme gets no
        // special-approval deduction.
        Map<Long, Integer> privilegeDayMap = new HashMap<>(8);

        // 特批天数可抵扣可用天数
        if ("days".equals(quotaType)) {
            privilegeDayMap = calPrivilegeDay(journalGroup);
        }

        for (Journal journal : journalGroup.getJournals()) {

            // 找到对应档案
            CreditArchive archive = archives.get(journal.getDimensionValue());
            if (archive == null) {
                continue;
            }

            // intValue drops any fraction, so a balance of -3.7 gives an excess of 3.
            int maxOverdue = archive.getQuota().intValue();
            // Negating the balance makes it the excess; a balance of zero or more gives zero or
            // less, which passes.
            int currentOverdue = 0 - archive.getBalance().intValue();
            int privilegeDay = 0;

            if (!ObjectUtils.isEmpty(privilegeDayMap)) {
                privilegeDay = privilegeDayMap.getOrDefault(journal.getBillId(), 0);
                // 得到实际逾期天数
                currentOverdue = currentOverdue - privilegeDay;
            }

            // Overwritten for each journal with an archive, so a successful result keeps the last
            // such bill number.
            checkResult.setBillno(journal.getBillNo());

            if (currentOverdue > 0) {
                String overdueBillno = OverDueDayHelper.getOverdueDayDetailBillno(scheme, journal.getDimensionValue());
                checkResult.setSuccess(false);
                if ("days".equals(quotaType)) {
                    if (privilegeDay != 0) {
                        // The shown overdue days add the allowance and the special-approval days
                        // back: allowance 5, approval 2 and remaining excess 2 show 9 days.
                        checkResult.setMessage(String.format(ResManager.loadKDString(
                            "信用控制管理逾期天数校验，允许逾期%1$s天，特批天数%2$s天，当前已经逾期%3$s天，逾期单据编号为%4$s。",
                            "OverdueChecker_0", "scmc-ccm-business"), maxOverdue, privilegeDay,
                            currentOverdue + maxOverdue + privilegeDay, overdueBillno));
                    } else {
                        checkResult.setMessage(String.format(
                            ResManager.loadKDString("信用控制管理逾期天数校验，允许逾期%1$s天，当前已经逾期%2$s天，逾期单据编号为%3$s。",
                                "OverdueChecker_1", "scmc-ccm-business"),
                            maxOverdue, currentOverdue + maxOverdue, overdueBillno));
                    }
                } else if ("overdueamt".equals(quotaType)) {
                    // The whole numbers from above are scaled to the currency precision. A quota
                    // type other than "days" or "overdueamt" fails with no message set.
                    String message = ResManager.loadKDString(
                        "信用控制管理逾期金额校验，允许逾期额度%1$s%2$s当前超额%3$s%4$s。", "OverdueChecker_2",
                        "scmc-ccm-business");
                    DynamicObject unit =
                        BusinessDataServiceHelper.loadSingleFromCache(scheme.getCurrency(), "bd_currency");
                    int precision = unit.getInt("amtprecision");
                    String sign = unit.getString("sign");
                    String quota = BigDecimal.valueOf(maxOverdue).setScale(precision, RoundingMode.HALF_UP)
                        .toPlainString();
                    String overAmount = BigDecimal.valueOf(currentOverdue).
                        setScale(precision, RoundingMode.HALF_UP).toPlainString();
                    message = String.format(message, sign, quota, sign, overAmount);
                    checkResult.setMessage(message);
                }

                return checkResult;
            }

        }
        return checkResult;
    }

    /**
     * Queries ccm_journal rows of quota type privilegeday whose bill id and entity key each appear
     * among the group's journals, and sums their amount as whole days per bill id. The two IN
     * filters are independent, so a row matches any pairing of a group bill id with a group entity
     * key.
     */
    private Map<Long, Integer> calPrivilegeDay(JournalGroup journalGroup) {
        Map<Long, Integer> privilegeDayMap = new HashMap<>();
        Set<Long> billIdSet = journalGroup.getJournals().stream().map(Journal::getBillId)
            .collect(Collectors.toSet());
        Set<String> entityKeySet = journalGroup.getJournals().stream().map(Journal::getEntityKey)
            .collect(Collectors.toSet());
        QFilter billIdFilter = new QFilter("billid", "in", billIdSet);
        QFilter entityKeyFilter = new QFilter("entitykey", "in", entityKeySet);
        QFilter quotaTypeFilter = new QFilter("quotatype", "=", "privilegeday");
        DynamicObjectCollection privilegeJournalInfo =
            QueryServiceHelper.query("ccm_journal", "billid,amount",
                new QFilter[] {billIdFilter, entityKeyFilter, quotaTypeFilter });
        for (DynamicObject privilegeJournal : privilegeJournalInfo) {
            long billId = privilegeJournal.getLong("billid");
            int day = privilegeJournal.getInt("amount");
            // Rows for the same bill add up; e.g. 2 and 3 days give 5.
            if (privilegeDayMap.get(billId) != null) {
                privilegeDayMap.put(billId, privilegeDayMap.get(billId) + day);
            } else {
                privilegeDayMap.put(billId, day);
            }
        }
        return privilegeDayMap;
    }

}
