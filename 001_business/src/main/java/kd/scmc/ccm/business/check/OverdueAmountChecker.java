/*
 * Fails the group when any journal's matching archive has a negative balance, treating the archive
 * quota as the allowed overdue amount and a negative balance as the excess over it. Journal
 * amounts are neither compared nor deducted, and the archives are only read. Journals without an
 * archive are skipped. The first negative balance returns a failed result whose message shows the
 * allowed amount, the actual overdue amount and the excess in the scheme currency.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

public class OverdueAmountChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        String entityNumber = journalGroup.getMainEntityKey();
        CheckResult checkResult = new CheckResult(scheme, entityNumber);
        checkResult.setSuccess(true);

        for (Journal journal : journalGroup.getJournals()) {

            // 找到对应档案
            CreditArchive archive = archives.get(journal.getDimensionValue());
            if (archive == null) {
                continue;
            }

            BigDecimal maxOverdueAmount = archive.getQuota();
            BigDecimal currentOverdueAmount = archive.getBalance();

            // Set before the test, so a successful result carries the bill number of the last
            // journal that had an archive.
            checkResult.setBillno(journal.getBillNo());
            // 余额为负说明已超出允许逾期额度
            if (currentOverdueAmount.compareTo(BigDecimal.ZERO) < 0) {
                checkResult.setSuccess(false);

                String schemeName = scheme.getRawScheme().getString("name");
                String message =
                    ResManager.loadKDString("单据在信控方案：%1$s中，允许逾期额度：%2$s%3$s，实际逾期额度：%4$s%5$s，当前超额：%6$s%7$s。",
                        "OverdueAmountChecker_0", "scmc-ccm-business");
                // The scheme currency is loaded only on failure; its amtprecision rounds all three
                // figures HALF_UP.
                DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(scheme.getCurrency(), "bd_currency");
                int precision = unit.getInt("amtprecision");
                String sign = unit.getString("sign");
                String quota = maxOverdueAmount.setScale(precision, RoundingMode.HALF_UP).toPlainString();
                // Actual overdue is quota minus balance and the excess is the negated balance;
                // e.g. quota 1000 and balance -200 give 1200 overdue and 200 over.
                String overdueAmount = maxOverdueAmount.subtract(currentOverdueAmount)
                    .setScale(precision, RoundingMode.HALF_UP).toPlainString();
                String overAmount =
                    currentOverdueAmount.negate().setScale(precision, RoundingMode.HALF_UP).toPlainString();
                message = String.format(message, schemeName, sign, quota, sign, overdueAmount, sign, overAmount);
                checkResult.setMessage(message);
                return checkResult;
            }
        }

        return checkResult;
    }
}
