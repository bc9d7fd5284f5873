/*
 * Runs the credit control service against the seed data: check, update, quota reduce and increase,
 * journal rebuild and balance queries. It also covers how archive keys held by another Lock change
 * these results. Results are lists of maps keyed by schemeId and billno; the result helper picks
 * one bill's entry for a scheme and prefers a failed one. assertSum reads an archive's stored
 * reducesum to show which writes took effect.
 */
package kd.scmc.ccm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.Lock;

/**
 * Credit engine jobs through CreditControlService on ccm-seed.json: scheme 1 (amount, dimension
 * customer, archive 101: quota 1000 + temp 200) and scheme 2 (qty, customer-material, archive 103:
 * quota 10, unit precision 3); bill 501 = 300 CNY / qty 2+1, bill 502 = 100 USD (rate 7), bill 503
 * of an org without scheme, bill 504 of customer 13 whose archive 104 (scheme 1) is disabled.
 */
class CreditControlServiceTest {

    private final CreditControlService service = new CreditControlService();

    /**
     * Clearing first keeps journals and archive sums written by an earlier test from shifting
     * balances here.
     */
    @BeforeEach
    void seed() {
        DataStore.clear();
        DataStore.seedResource("ccm-seed.json");
    }

    @Test
    void checkPassesWithinBalanceAndFailsBeyondIt() {
        // Bill 501 falls under both schemes, so it gets two results, both passing.
        List<Map<String, Object>> ok = service.check(new DynamicObject[] { bill(501) }, "submit");
        assertEquals(2, ok.size());
        assertTrue(ok.stream().allMatch(r -> Boolean.TRUE.equals(r.get("success"))), ok.toString());

        // An amount of 1300 against 1200 available (quota 1000 plus temp 200) fails; the message
        // shows ¥1200.00 available and the ¥100.00 shortfall.
        Map<String, Object> failed = result(service.check(new DynamicObject[] { bill(501, "amount", 1300) }, "submit"), 1L, "B501");
        assertEquals(false, failed.get("success"));
        assertEquals(0, new BigDecimal("1200").compareTo(dec(failed.get("balance"))));
        assertEquals(0, new BigDecimal("1300").compareTo(dec(failed.get("amount"))));
        assertTrue(((String) failed.get("message")).contains("¥1200.00") && ((String) failed.get("message")).contains("¥100.00"),
                (String) failed.get("message"));
        // A check run under audit returns no results at all.
        assertEquals(0, service.check(new DynamicObject[] { bill(501) }, "audit").size());
    }

    @Test
    void updateSavesJournalsAndReverseOpRestoresArchive() {
        // Audit saves three journals, raising archive 101 by 300 and archive 103 by 3 (2 + 1).
        service.update(new DynamicObject[] { bill(501) }, "audit");
        assertEquals(3, DataStore.rows("ccm_journal").size());
        assertSum(101, "300");
        assertSum(103, "3");

        // Unaudit removes every journal and returns both sums to 0.
        service.update(new DynamicObject[] { bill(501) }, "unaudit");
        assertEquals(0, DataStore.rows("ccm_journal").size());
        assertSum(101, "0");
        assertSum(103, "0");
    }

    @Test
    void reduceAndIncreaseQuotaFollowTheStrategyOps() {
        // 100 USD at rate 7 reduces archive 101 by 700 CNY, while the journal keeps the original
        // amount 100 and the direction REDUCE.
        service.reduceQuota(new DynamicObject[] { bill(502) }, "audit");
        assertSum(101, "700");
        DynamicObject journal = DataStore.rows("ccm_journal").stream().filter(j -> j.getDynamicObject("scheme").getLong("id") == 1L)
                .findFirst().get();
        assertEquals("REDUCE", journal.getString("direction"));
        assertEquals(0, new BigDecimal("100").compareTo(journal.getBigDecimal("originalamount")));
        service.increaseQuota(new DynamicObject[] { bill(502) }, "unaudit");
        assertSum(101, "0");
    }

    @Test
    void exceptionRollsBackTheCallersTransaction() {
        // Scheme 2 is set to status A inside the caller's transaction, so the unaudit throws.
        // After the block both the sum and the journals are gone, including the audit done earlier
        // in the same transaction.
        try (TXHandle tx = TX.required("test")) {
            service.update(new DynamicObject[] { bill(501) }, "audit");
            assertSum(101, "300");
            save(BusinessDataServiceHelper.loadSingle(2L, "ccm_scheme"), "status", "A");
            assertThrows(KDBizException.class, () -> service.update(new DynamicObject[] { bill(501) }, "unaudit"));
        }
        assertSum(101, "0");
        assertEquals(0, DataStore.rows("ccm_journal").size());
    }

    @Test
    void rebuildJournalReplacesJournalsWithFreshOnes() {
        service.update(new DynamicObject[] { bill(501) }, "audit");
        // The amount is changed to 500 and saved; rebuilding sets archive 101 to 500, keeps 103 at
        // 3 and still leaves three journals.
        DynamicObject changed = bill(501, "amount", 500);
        SaveServiceHelper.save(new DynamicObject[] { changed });
        service.rebuildJournal(new DynamicObject[] { bill(501) }, "audit");
        assertSum(101, "500");
        assertSum(103, "3");
        assertEquals(3, DataStore.rows("ccm_journal").size());
    }

    @Test
    void queryBalanceGivesEachArchiveOrTheUncontrolledMessage() {
        // The first balance is scheme 1's archive for dimension "11", with 1200 available; the
        // second is scheme 2's, with 10.
        List<Map<String, Object>> balances = service.queryBalanceNew(bill(501));
        assertEquals(2, balances.size());
        assertEquals(0, new BigDecimal("1200").compareTo(dec(balances.get(0).get("balance"))));
        assertEquals("11", balances.get(0).get("dimensionValue"));
        assertEquals(0, BigDecimal.TEN.compareTo(dec(balances.get(1).get("balance"))));

        // An org with no scheme gets one entry carrying the "org is not under credit control"
        // message, and queryBalance also returns one item.
        List<Map<String, Object>> uncontrolled = service.queryBalanceNew(bill(503));
        assertEquals(1, uncontrolled.size());
        assertEquals("该组织不参与信用管控。", uncontrolled.get(0).get("message"));
        assertEquals(1, service.queryBalance(bill(503)).size());
    }

    @Test
    void queryBalanceBySchemeTakesDimensionValueStrings() {
        // After audit, dimension "11" has 1200 - 300 = 900; "99" has no archive and gives no
        // entry. Scheme 2's "11-21" has 10 - 3 = 7.
        service.update(new DynamicObject[] { bill(501) }, "audit");
        List<Map<String, Object>> balances = service.queryBalancebySchemeNew(1L, Set.of("11", "99"));
        assertEquals(1, balances.size());
        assertEquals(0, new BigDecimal("900").compareTo(dec(balances.get(0).get("balance"))));
        assertEquals(0, new BigDecimal("7").compareTo(service.queryBalancebyScheme(2L, Set.of("11-21")).get(0).getBalance()));
    }

    @Test
    void queryAmountSumListsNormalArchivesValidToday() {
        service.update(new DynamicObject[] { bill(501) }, "audit");
        // Dimension type CUS with value "11" finds one normal archive valid today: quota 1000,
        // temp 200, used 300, available 1000 + 200 - 300 = 900. An unknown type gives an empty
        // list.
        List<Map<String, Object>> sums = service.queryAmountSum("CUS", Arrays.asList("11"));
        assertEquals(1, sums.size());
        Map<String, Object> sum = sums.get(0);
        assertEquals("Amount scheme", sum.get("scheme"));
        assertEquals("CNY", sum.get("currency"));
        assertEquals(0, new BigDecimal("1000").compareTo(dec(sum.get("quotaAmt"))));
        assertEquals(0, new BigDecimal("200").compareTo(dec(sum.get("quotaTmpAmt"))));
        assertEquals(0, new BigDecimal("300").compareTo(dec(sum.get("reduceAmt"))));
        assertEquals(0, new BigDecimal("900").compareTo(dec(sum.get("availableQuotaAmt"))));
        assertTrue(service.queryAmountSum("NONE", Arrays.asList("11")).isEmpty());
    }

    @Test
    void secondBillInTheSameCallSeesWhatTheFirstConsumed() {
        // 700 CNY, then 100 USD = 700 CNY at rate 7, against 1200 available
        List<Map<String, Object>> results = service.check(new DynamicObject[] { bill(501, "amount", 700), bill(502) }, "submit");
        // Bill 501 takes 700 of 1200, so bill 502, which needs 700, fails and reports the 500
        // left.
        assertEquals(true, result(results, 1L, "B501").get("success"));
        Map<String, Object> second = result(results, 1L, "B502");
        assertEquals(false, second.get("success"));
        assertEquals(0, new BigDecimal("500").compareTo(dec(second.get("balance"))));
    }

    @Test
    void privilegeAmountJournalsWidenTheBalance() {
        // 1500 against 1200 fails; a privilegeamt journal of 500 seeded for this bill widens the
        // limit to 1700, so the same check passes.
        DynamicObject[] bills = { bill(501, "amount", 1500) };
        assertEquals(false, result(service.check(bills, "submit"), 1L, "B501").get("success"));
        DataStore.seed("{\"ccm_journal\":[{\"scheme\":1,\"quotatype\":\"privilegeamt\",\"billid\":501,"
                + "\"entitykey\":\"ccm_testbill\",\"amount\":500}]}");
        Map<String, Object> widened = result(service.check(bills, "submit"), 1L, "B501");
        assertEquals(true, widened.get("success"), String.valueOf(widened.get("message")));
    }

    @Test
    void quantitySchemeReportsInTheUnitsPrecision() {
        // A quantity of 12 against quota 10 fails on scheme 2; the result carries unit 31, and
        // both figures are formatted to three decimals.
        Map<String, Object> failed = result(service.check(new DynamicObject[] { bill(501, "qty", 12) }, "submit"), 2L, "B501");
        assertEquals(false, failed.get("success"));
        assertEquals(31L, ((Number) failed.get("unit")).longValue());
        String message = (String) failed.get("message");
        assertTrue(message.contains("10.000") && message.contains("12.000"), message);
    }

    @Test
    void keyLockedElsewhereFailsTheBillAndNamesTheKey() {
        // Another Lock holds key "1:11", so the check fails after Lock's retries and names the
        // key. Update also fails for scheme 1: archive 101 stays at 0 and only two journals are
        // saved instead of three.
        try (Lock other = new Lock()) {
            assertTrue(other.tryLock("1:11"));
            Map<String, Object> locked = result(service.check(new DynamicObject[] { bill(501) }, "submit"), 1L, "B501");
            assertEquals(false, locked.get("success"));
            assertTrue(((String) locked.get("message")).contains("1:11"));
            assertEquals(false, result(service.update(new DynamicObject[] { bill(501) }, "audit"), 1L, "B501").get("success"));
            assertSum(101, "0");
            assertEquals(2, DataStore.rows("ccm_journal").size());
        }
        // Once the other Lock is closed the key is free and the same check passes.
        assertTrue(result(service.check(new DynamicObject[] { bill(501) }, "submit"), 1L, "B501").get("success") == Boolean.TRUE);
    }

    @Test
    void archiveLockedElsewhereIsNotWrittenBack() {
        // the holder of 1:11 saves its sum while this update runs
        CreditService credit = new CreditService(new CreditServiceFacade() {
            // Saves the journals and then writes 500 into archive 101's reducesum, acting as the
            // holder of the key.
            @Override
            public void saveJournals(List<JournalGroup> journalGroups) {
                super.saveJournals(journalGroups);
                save(DataStore.get("ccm_archive", 101L), "reducesum", BigDecimal.valueOf(500));
            }
        });
        // The update runs while "1:11" is held elsewhere; the final sum of 500 shows the update
        // did not write its own sum over the holder's value.
        try (Lock other = new Lock()) {
            assertTrue(other.tryLock("1:11"));
            credit.update(new DynamicObject[] { bill(501) }, "audit");
        }
        assertSum(101, "500");
    }

    @Test
    void rebuildLeavesABillWhoseOldArchiveIsLockedElsewhere() {
        // After the audit, archive 104 is enabled and bill 501 is moved to customer 13. Rebuilding
        // while "1:11" is held leaves the bill as it was: 101 keeps 300, 104 stays 0 and three
        // journals remain.
        service.update(new DynamicObject[] { bill(501) }, "audit");
        save(DataStore.get("ccm_archive", 104L), "enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { bill(501, "customer", 13) });
        try (Lock other = new Lock()) {
            assertTrue(other.tryLock("1:11"));
            service.rebuildJournal(new DynamicObject[] { bill(501) }, "audit");
        }
        assertSum(101, "300");
        assertSum(104, "0");
        assertEquals(3, DataStore.rows("ccm_journal").size());
    }

    @Test
    void invalidSchemeAbortsTheCall() {
        // With scheme 1 set to status A, check throws instead of returning a failed result.
        save(BusinessDataServiceHelper.loadSingle(1L, "ccm_scheme"), "status", "A");
        assertThrows(KDBizException.class, () -> service.check(new DynamicObject[] { bill(501) }, "submit"));
    }

    @Test
    void missingArchiveIsReportedAndStrategyPluginChecks() {
        // Customer 12 has no archive, so the bill gets a failed result.
        Map<String, Object> missing = result(service.check(new DynamicObject[] { bill(501, "customer", 12) }, "submit"), 1L, "B501");
        assertFalse((Boolean) missing.get("success"));

        // Once the strategy names AmountCreditChecker as its plugin, the failure message contains
        // that checker's allowed-quota text.
        save(BusinessDataServiceHelper.loadSingle(1L, "ccm_billstrategy"), "plugin",
                "kd.scmc.ccm.business.check.AmountCreditChecker");
        Map<String, Object> failed = result(service.check(new DynamicObject[] { bill(501, "amount", 1300) }, "submit"), 1L, "B501");
        assertTrue(((String) failed.get("message")).contains("允许额度"), (String) failed.get("message"));
    }

    @Test
    void billWithoutValidArchiveFailsOnceAndDisabledArchiveIsNotWritten() {
        // B502 as customer 12 has no archive, B504's is disabled, B503 gives no journal
        DynamicObject[] bills = { bill(501), bill(502, "customer", 12), bill(504), bill(503) };
        // Four bills under two schemes would give eight results; bill 503 gives none, leaving six,
        // one per scheme and bill. 501 passes, while 502 and 504 fail on scheme 1.
        List<Map<String, Object>> checked = service.check(bills, "submit");
        assertEquals(6, checked.stream().map(r -> r.get("schemeId") + ":" + r.get("billno")).distinct().count(), checked.toString());
        assertEquals(6, checked.size(), checked.toString());
        assertEquals(true, result(checked, 1L, "B501").get("success"));
        assertEquals(false, result(checked, 1L, "B502").get("success"));
        assertEquals(false, result(checked, 1L, "B504").get("success"));

        // Update reports 504 as failed exactly once, leaves archive 104 at 0, adds only 501's 300
        // to archive 101 and saves no scheme 1 journal for 504.
        List<Map<String, Object>> updated = service.update(bills, "audit");
        assertEquals(1, updated.stream().filter(r -> "B504".equals(r.get("billno")) && Boolean.FALSE.equals(r.get("success"))).count());
        assertSum(104, "0");
        assertSum(101, "300");
        assertTrue(DataStore.rows("ccm_journal").stream()
                .noneMatch(j -> j.getLong("billid") == 504L && j.getDynamicObject("scheme").getLong("id") == 1L));
    }

    private static DynamicObject bill(long id) {
        // Each call loads the bill again from the store, so changes made by bill(id, field, value)
        // stay in memory unless they are saved.
        return BusinessDataServiceHelper.loadSingle(id, "ccm_testbill");
    }

    /** The bill with a header field (customer) or the first entry row's field (amount, qty) changed. */
    private static DynamicObject bill(long id, String field, long value) {
        // A customer value is set on the header as a long; any other field is set on the first
        // billentry row as a BigDecimal.
        DynamicObject bill = bill(id);
        if ("customer".equals(field)) {
            bill.set(field, value);
        } else {
            bill.getDynamicObjectCollection("billentry").get(0).set(field, BigDecimal.valueOf(value));
        }
        return bill;
    }

    /**
     * Sets the field and persists the object so the service reads the new value.
     */
    private static void save(DynamicObject object, String field, Object value) {
        object.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] { object });
    }

    private static Map<String, Object> result(List<Map<String, Object>> results, long schemeId, String billno) {
        // The schemeId is compared through Number, whatever its boxed type. The reduce keeps a
        // failed entry over any other and otherwise the last one, and get throws when the bill has
        // no result for that scheme.
        return results.stream().filter(r -> ((Number) r.get("schemeId")).longValue() == schemeId && billno.equals(r.get("billno")))
                .reduce((a, b) -> Boolean.FALSE.equals(a.get("success")) ? a : b).get();
    }

    private static BigDecimal dec(Object number) {
        // Goes through String so any Number or numeric string converts.
        return new BigDecimal(String.valueOf(number));
    }

    private static void assertSum(long archiveId, String reduceSum) {
        // Compares with compareTo so "300" matches a stored 300.00; the message names the archive.
        assertEquals(0, new BigDecimal(reduceSum).compareTo(DataStore.get("ccm_archive", archiveId).getBigDecimal("reducesum")),
                "reducesum of " + archiveId);
    }
}
