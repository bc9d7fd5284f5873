package kd.scmc.ccm.business.archives;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;

/**
 * Reports bills whose journals have no archive or a disabled one: one failed result per bill, at
 * its first such journal, and removes the bill's group from the list so later steps never see it.
 * The archives are only read.
 */
public class ArchiveValidator {

    public List<CheckResult> validate(List<JournalGroup> journalGroups, ArchiveCollection archives) {
        // Missing archives are reported as well as disabled ones.
        return validate(journalGroups, archives, false);
    }

    /**
     * With skipMissing (the update path), journals without archive are not reported: the balance
     * update leaves them out, and the check before the update has already reported them.
     */
    public List<CheckResult> validate(List<JournalGroup> journalGroups, ArchiveCollection archives,
                                      boolean skipMissing) {
        List<CheckResult> results = new ArrayList<>();
        // A null archive collection treats every journal as having no archive.
        if (journalGroups == null) {
            return results;
        }
        for (Iterator<JournalGroup> groups = journalGroups.iterator(); groups.hasNext();) {
            JournalGroup group = groups.next();
            for (Journal journal : group.getJournals()) {
                // The lookup matches on dimension id and value string, as DimensionValue.equals
                // defines.
                CreditArchive archive = archives == null ? null : archives.get(journal.getDimensionValue());
                String message = null;
                // With skipMissing only a disabled archive fails the bill.
                if (archive == null && !skipMissing) {
                    message = String.format(ResManager.loadKDString("单据在信控方案：%1$s中没有维度值%2$s的有效信用档案。",
                            "ArchiveValidator_0", "scmc-ccm-business"), group.getScheme().getRawScheme().getString("name"),
                            journal.getDimensionValue().getValue());
                } else if (archive != null && !archive.isEnable()) {
                    message = String.format(ResManager.loadKDString("单据在信控方案：%1$s中维度值%2$s的信用档案已禁用。",
                            "ArchiveValidator_1", "scmc-ccm-business"), group.getScheme().getRawScheme().getString("name"),
                            journal.getDimensionValue().getValue());
                }
                if (message != null) {
                    CheckResult result = new CheckResult(group.getScheme(), group.getMainEntityKey());
                    result.setSuccess(false);
                    result.setBillno(group.getBillNo());
                    result.setMessage(message);
                    results.add(result);
                    // Removing through the iterator keeps the loop valid; removing from the list
                    // itself would throw ConcurrentModificationException on most lists.
                    groups.remove();
                    // Only the first failing journal of a bill is reported.
                    break;
                }
            }
        }
        return results;
    }
}
