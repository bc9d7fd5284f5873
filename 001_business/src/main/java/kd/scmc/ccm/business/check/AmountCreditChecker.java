/*
 * Checks each journal in a group against the remaining balance of its matching credit archive and
 * fails at the first journal whose amount exceeds that balance. Journals without an archive are
 * skipped. Each journal that passes is deducted from its archive, so later journals in the same
 * group see what earlier ones used. The result starts as a success; only a failure sets the bill
 * number and a message in the scheme currency's sign and precision.
 */
package kd.scmc.ccm.business.check;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 金额型信控调整额度检查器
 */
public class AmountCreditChecker implements CreditChecker{

	@Override
	public CheckResult check(JournalGroup journalGroup,ArchiveCollection archives) {
		CreditScheme scheme = journalGroup.getScheme();
		String entityNumber = journalGroup.getMainEntityKey();
		CheckResult checkResult = new CheckResult(scheme,entityNumber);
		checkResult.setSuccess(true);
		
		for(Journal journal : journalGroup.getJournals()){
			
			// 找到对应档案
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if(archive == null){
				continue;
			}
			
			// 判断调整额度占用额度不能大于可用额度
			if(journal.getAmount().compareTo(archive.getBalance()) > 0){
				checkResult.setBillno(journal.getBillNo());
				checkResult.setSuccess(false);
				
				long unitId = scheme.getCurrency();
				// The currency's amtprecision rounds both figures HALF_UP, and its sign is passed
				// twice because it comes before each figure in the template.
				DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_currency");
				int precision = unit.getInt("amtprecision");
				String sign = unit.getString("sign");
				
				String message = ResManager.loadKDString("单据在信控方案：%1$s中对应的信用额度不足，允许额度："
						+ "%2$s%3$s,本次占用额度：%4$s%5$s。","AmountCreditChecker_0","scmc-ccm-business");
				String schemeName = scheme.getRawScheme().getString("name");
				String quotaStr = archive.getBalance().setScale(precision,RoundingMode.HALF_UP).toPlainString();
				String amountStr = journal.getAmount().setScale(precision,RoundingMode.HALF_UP).toPlainString();
				message = String.format(message,schemeName, sign,quotaStr, sign,amountStr);
				
				checkResult.setMessage(message);
				
				return checkResult;
			} 
			
			// 可用额度足够时扣减额度
			archive.reduceBalance(journal.getAmount());
		}
		
		return checkResult;
	}

}
