package kd.scmc.ccm.business.check;

import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.journal.JournalGroup;

/**
 * Checks the journals of one bill against the loaded archives and returns one result for the bill.
 */
public interface CreditChecker {

    /**
     * archives may lack a journal's dimension value, and get then gives null.
     */
    CheckResult check(JournalGroup journalGroup, ArchiveCollection archives);
}
