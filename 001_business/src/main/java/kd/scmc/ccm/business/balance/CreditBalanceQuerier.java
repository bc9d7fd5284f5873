/*
 * Both paths load archives through the shared facade and turn each loaded archive into one result
 * with scheme id, scheme name, dimension value string and balance. Dimension values without a
 * loaded archive yield no result, and message is never set here.
 */
package kd.scmc.ccm.business.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * Available balance of the archives a bill, or a set of dimension values, maps to under a scheme.
 */
public class CreditBalanceQuerier {

    private final CreditServiceFacade facade;

    public CreditBalanceQuerier(CreditServiceFacade facade) {
        this.facade = facade;
    }

    /** The bill's dimension values are those of the journals the scheme's strategy builds for it. */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, DynamicObject bill) {
        // This context is handed only to the proxy; it is not published for the thread with
        // CreditContext.set.
        CreditContext context = new CreditContext();
        context.setEntityKey(bill.getDataEntityType().getName());
        context.setCreditAction("QUERYBALANCE");
        CreditPluginProxy proxy = new CreditPluginProxy(scheme, context, facade);
        List<DimensionValue> dimensionValues = new ArrayList<>();
        for (JournalGroup group : proxy.buildJournals(Collections.singletonList(bill))) {
            for (Journal journal : group.getJournals()) {
                dimensionValues.add(journal.getDimensionValue());
            }
        }
        // A dimension value repeated over several journals is passed more than once, but
        // ArchiveCollection is a map keyed by dimension value, so it yields at most one result.
        return toResults(scheme, facade.loadArchives(scheme, dimensionValues));
    }

    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, Collection<DimensionValue> dimensionValues) {
        return toResults(scheme, facade.loadArchives(scheme, new ArrayList<>(dimensionValues)));
    }

    private List<QueryBalanceResult> toResults(CreditScheme scheme, ArchiveCollection archives) {
        List<QueryBalanceResult> results = new ArrayList<>();
        for (CreditArchive archive : archives.values()) {
            QueryBalanceResult result = new QueryBalanceResult();
            result.setSchemeId(scheme.getId());
            result.setScheme(scheme.getRawScheme().getString("name"));
            result.setDimensionValue(archive.getDimensionValue().getValue());
            // For an amount archive with quota 1000, one temp quota 200, reducesum 300 and
            // increasesum 50 this gives 1000 + 200 - 300 + 50 = 950.
            result.setBalance(archive.getBalance());
            results.add(result);
        }
        return results;
    }
}
