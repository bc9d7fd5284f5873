/*
 * Collects the journals of one bill under one scheme, with the bill's entity, id and number fixed
 * at construction. buildJournals fills one per bill, and check and update each turn one group into
 * one CheckResult.
 */
package kd.scmc.ccm.business.journal;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * The journals of one bill under one scheme.
 */
public class JournalGroup {

    private final CreditScheme scheme;
    private final String mainEntityKey;
    private final long billId;
    private final String billNo;
    /**
     * Returned as is by getJournals; buildJournals adds through it and drops the group while it
     * stays empty.
     */
    private final List<Journal> journals = new ArrayList<>();

    public JournalGroup(CreditScheme scheme, String mainEntityKey, long billId, String billNo) {
        this.scheme = scheme;
        this.mainEntityKey = mainEntityKey;
        this.billId = billId;
        this.billNo = billNo;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public List<Journal> getJournals() {
        return journals;
    }
}
