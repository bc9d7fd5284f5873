/*
 * Reads schemes through SchemeReader, bill registrations from ccm_entityconfig, archives from
 * ccm_archive and journals from ccm_journal. loadArchives pairs each normal archive with the temp
 * archives whose relatedid points at it, and saveJournals reuses it to find measure units for
 * quantity schemes. Journals round-trip: loadJournals rebuilds them per bill with their row ids,
 * deleteJournals removes rows by those ids, and saveJournals writes new rows and clears each
 * journal's id. Apart from its two constant field lists, the class keeps no state between calls.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * Data access of the credit engine: schemes, bill registrations, archives (ccm_archive) and
 * journals (ccm_journal).
 */
public class CreditServiceFacade {

    /**
     * loadArchives filters and splits rows on dimensionvalue, archivetype, relatedid, begindate
     * and enddate, so these columns must stay in this list.
     */
    static final String ARCHIVE_FIELDS = "id,number,scheme,dimension,dimensionvalue,quota,reducesum,increasesum,"
            + "archivetype,relatedid,begindate,enddate,enable,measureunit,role0,role1,role2,role3,"
            + "roletype0,roletype1,roletype2,roletype3";
    /**
     * Must stay in step with the columns loadJournals reads from each row.
     */
    static final String JOURNAL_FIELDS = "id,scheme,dimension,dimensionvalue,quotatype,direction,amount,billid,billno,"
            + "entitykey,op,currency,originalamount";

    /**
     * Goes through SchemeReader, so a missing scheme throws instead of returning null.
     */
    public CreditScheme getScheme(Long schemeId) {
        return new SchemeReader().getScheme(schemeId);
    }

    /** Enabled schemes controlling the org: as main org, in the share range, or GLOBAL. Each call reads fresh instances. */
    public List<CreditScheme> getSchemes(Long orgId) {
        // The enable filter is combined with each of the three scopes in turn, giving three
        // queries.
        QFilter enable = new QFilter("enable", "=", "1");
        // The LinkedHashSet drops a scheme matched by more than one scope and keeps first-seen
        // order; a scheme that is both the org's main scheme and GLOBAL is loaded once.
        Set<Long> ids = new LinkedHashSet<>();
        for (QFilter scope : new QFilter[] { new QFilter("mainorg", "=", orgId), new QFilter("orgentry.org", "=", orgId),
                new QFilter("orgscope", "=", "GLOBAL") }) {
            for (DynamicObject row : QueryServiceHelper.query("ccm_scheme", "id", new QFilter[] { enable, scope })) {
                ids.add(row.getLong("id"));
            }
        }
        List<CreditScheme> schemes = new ArrayList<>();
        for (Long id : ids) {
            schemes.add(getScheme(id));
        }
        return schemes;
    }

    /** The registration of a bill entity; an unregistered entity is an error. */
    public EntityConfig getConfig(String entityKey) {
        // The entity key is matched against the registration number.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("ccm_entityconfig",
                new QFilter[] { new QFilter("number", "=", entityKey) });
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s未进行单据注册。",
                    "CreditServiceFacade_0", "scmc-ccm-business"), entityKey));
        }
        return new EntityConfig(config);
    }

    /**
     * The scheme's archives valid today for the dimension values: each normal row with its temp
     * rows. Empty, never null, when nothing matches.
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        ArchiveCollection archives = new ArchiveCollection();
        // Keys by value string; putIfAbsent keeps the first DimensionValue for a repeated value,
        // so each value is queried once and the first object becomes the result key.
        Map<String, DimensionValue> byValue = new LinkedHashMap<>();
        for (DimensionValue dimensionValue : dimensionValues) {
            byValue.putIfAbsent(dimensionValue.getValue(), dimensionValue);
        }
        // With no values no query runs, so an empty "in" filter is never sent.
        if (byValue.isEmpty()) {
            return archives;
        }
        // A row is valid today when it begins by 23:59:59.999 today and ends no earlier than 00:00
        // today; a row with begindate and enddate both today matches at any time of day.
        Date today = new Date();
        DynamicObject[] rows = BusinessDataServiceHelper.load("ccm_archive", ARCHIVE_FIELDS, new QFilter[] {
                new QFilter("scheme", "=", scheme.getId()),
                new QFilter("dimensionvalue", "in", new ArrayList<>(byValue.keySet())),
                new QFilter("begindate", "<=", DateUtils.getEndOfDay(today)),
                new QFilter("enddate", ">=", DateUtils.getStartOfDay(today)) });
        // This first pass files temp rows under the normal row id they name in relatedid; it runs
        // before the second pass so every normal row finds its temps whatever the row order.
        Map<Long, List<DynamicObject>> temps = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if ("temp".equals(row.getString("archivetype"))) {
                temps.computeIfAbsent(row.getLong("relatedid"), k -> new ArrayList<>()).add(row);
            }
        }
        for (DynamicObject row : rows) {
            DimensionValue dimensionValue = byValue.get(row.getString("dimensionvalue"));
            // Only normal rows become archives; when two normal rows share a value the first one
            // returned wins. Temp rows whose normal row is not returned are never used.
            if ("normal".equals(row.getString("archivetype")) && !archives.containsKey(dimensionValue)) {
                // getOrDefault gives a normal row with no temps a fresh empty list.
                archives.put(dimensionValue, new CreditArchive(scheme, dimensionValue, row,
                        temps.getOrDefault((Long) row.getPkValue(), new ArrayList<>())));
            }
        }
        return archives;
    }

    public void saveArchives(Collection<CreditArchive> archives) {
        // Converts every archive with toSave and saves them in a single call; an empty collection
        // makes no call.
        List<DynamicObject> rows = new ArrayList<>();
        for (CreditArchive archive : archives) {
            rows.add(archive.toSave());
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** The journals saved for this scheme, entity and op on these bills, grouped per bill. */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
        List<JournalGroup> groups = new LinkedList<>();
        // Null or empty ids return an empty list without a query.
        if (billIds == null || billIds.isEmpty()) {
            return groups;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("ccm_journal", JOURNAL_FIELDS, new QFilter[] {
                new QFilter("scheme", "=", scheme.getId()), new QFilter("entitykey", "=", entityKey),
                new QFilter("op", "=", op), new QFilter("billid", "in", billIds) });
        // Groups in first-seen order; a group takes its bill number from the first row of that
        // bill.
        Map<Long, JournalGroup> byBill = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            long billId = row.getLong("billid");
            JournalGroup group = byBill.computeIfAbsent(billId,
                    k -> new JournalGroup(scheme, entityKey, billId, row.getString("billno")));
            Journal journal = new Journal();
            journal.setId(row.getPkValue());
            journal.setScheme(scheme);
            // The rebuilt DimensionValue holds only the stored value string on the scheme's
            // dimension; role values are not restored from role0..role3.
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            dimensionValue.setValue(row.getString("dimensionvalue"));
            journal.setDimensionValue(dimensionValue);
            journal.setEntityKey(entityKey);
            journal.setBillId(billId);
            journal.setBillNo(row.getString("billno"));
            journal.setOp(row.getString("op"));
            journal.setDirection(row.getString("direction"));
            journal.setAmount(row.getBigDecimal("amount"));
            DynamicObject billCurrency = row.getDynamicObject("currency");
            // A row without a currency gives a null bill currency.
            journal.setBillCurrency(billCurrency == null ? null : (Long) billCurrency.getPkValue());
            journal.setBillAmount(row.getBigDecimal("originalamount"));
            group.getJournals().add(journal);
        }
        groups.addAll(byBill.values());
        return groups;
    }

    public void deleteJournals(List<JournalGroup> journalGroups) {
        List<Object> ids = new ArrayList<>();
        if (journalGroups != null) {
            for (JournalGroup group : journalGroups) {
                for (Journal journal : group.getJournals()) {
                    // Journals without an id, such as ones already passed through saveJournals,
                    // are skipped; nothing is deleted when no id remains.
                    if (journal.getId() != null) {
                        ids.add(journal.getId());
                    }
                }
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("ccm_journal", ids.toArray());
        }
    }

    /**
     * Writes each journal as a ccm_journal row, with the role values of its dimension value in role0..role3 and,
     * for a quantity scheme, the measure unit of its archive; saving fills the creator.
     */
    public void saveJournals(List<JournalGroup> journalGroups) {
        List<DynamicObject> rows = new ArrayList<>();
        // One timestamp is shared by every row written in this call.
        Date now = new Date();
        if (journalGroups != null) {
            for (JournalGroup group : journalGroups) {
                // a quantity scheme's archives, loaded once per group for their measure units
                ArchiveCollection qtyArchives = "qty".equals(group.getScheme().getQuotaType().getQuotaType())
                        ? loadArchives(group.getScheme(),
                                group.getJournals().stream().map(Journal::getDimensionValue).toList())
                        : new ArchiveCollection();
                for (Journal journal : group.getJournals()) {
                    CreditScheme scheme = journal.getScheme();
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ccm_journal");
                    row.set("scheme", scheme.getId());
                    row.set("dimension", scheme.getDimension().getId());
                    row.set("dimensionvalue", journal.getDimensionValue().getValue());
                    List<String> roleValues = journal.getDimensionValue().getRoleValues();
                    // Writes only as many role columns as both the value and the dimension have;
                    // three role values on a two-role dimension fill role0 and role1 only. Each
                    // role value must be a numeric string, or Long.valueOf throws.
                    for (int i = 0; i < roleValues.size() && i < scheme.getDimension().getRoles().size(); i++) {
                        row.set("roletype" + i, scheme.getDimension().getRoles().get(i).getBaseDataKey());
                        row.set("role" + i, Long.valueOf(roleValues.get(i)));
                    }
                    row.set("quotatype", scheme.getQuotaType().getQuotaType());
                    row.set("direction", journal.getDirection());
                    row.set("amount", journal.getAmount());
                    row.set("currency", journal.getBillCurrency());
                    row.set("originalamount", journal.getBillAmount());
                    row.set("billid", journal.getBillId());
                    row.set("billno", journal.getBillNo());
                    row.set("entitykey", journal.getEntityKey());
                    row.set("op", journal.getOp());
                    row.set("createtime", now);
                    // For any other quota type qtyArchives is empty and measureunit stays unset;
                    // for a quantity scheme it also stays unset when the value has no archive
                    // valid today.
                    CreditArchive archive = qtyArchives.get(journal.getDimensionValue());
                    if (archive != null) {
                        row.set("measureunit", archive.getUnit());
                    }
                    rows.add(row);
                    // Clearing the id makes a later deleteJournals on these groups skip them; the
                    // new row ids are not written back.
                    journal.setId(null);
                }
            }
        }
        // Every row of every group is saved in one call, and none when there are no rows.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
