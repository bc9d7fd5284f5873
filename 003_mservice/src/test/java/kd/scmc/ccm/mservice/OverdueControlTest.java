/*
 * Checks the overdue-days and overdue-amount controls of CreditControlService on the receivables
 * seeded from overdue-seed.json. It does so through check on a submitted order and through the
 * queryDaySum and queryOverdueAmt lookups. Each test starts from a cleared store that is seeded
 * again, so anything a test saves, such as a journal row or a changed strategy field, never
 * reaches the next test.
 */
package kd.scmc.ccm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Overdue control through CreditControlService: scheme 31 allows 30 (+5 temporary) overdue days,
 * scheme 32 an overdue amount of 1000 CNY, both on customer receivables (ovd_arbill) with unsettled > 0.
 */
class OverdueControlTest {

    private final CreditControlService service = new CreditControlService();

    @BeforeEach
    void seed() {
        // Clearing before seeding matters because tests write into the store. Without it, a
        // privilege-day journal or an edited strategy from an earlier test would change the
        // results of later ones.
        DataStore.clear();
        DataStore.seedResource("overdue-seed.json");
    }

    /**
     * check returns one result per scheme for the order's "submit" operation, and this picks the
     * one for schemeId. If that scheme gave no result, orElseThrow raises NoSuchElementException
     * and the test fails.
     */
    private Map<String, Object> check(long orderId, long schemeId) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "ovd_order");
        return service.check(new DynamicObject[] { order }, "submit").stream()
            .filter(r -> ((Number) r.get("schemeId")).longValue() == schemeId).findFirst().orElseThrow();
    }

    /**
     * Rows are matched by dimensionValue as a string, the same form in which the customer values
     * are passed to the queries. A missing customer fails the test through orElseThrow.
     */
    private static Map<String, Object> byValue(List<Map<String, Object>> rows, String dimensionValue) {
        return rows.stream().filter(r -> dimensionValue.equals(r.get("dimensionValue"))).findFirst().orElseThrow();
    }

    /**
     * Compares by value, so scale does not matter. The actual value is parsed from its toString,
     * so an expected "40" matches 40.00 or an Integer 40 alike.
     */
    private static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " vs " + actual);
    }

    @Test
    void daysCheckFailsAndNamesTheOverdueBills() {
        Map<String, Object> result = check(51, 31);
        assertFalse((Boolean) result.get("success"));
        String message = (String) result.get("message");
        // AR1 is 40 days overdue (AR3 is settled, AR2 not yet due); 35 days are allowed.
        assertTrue(message.contains("允许逾期35天") && message.contains("当前已经逾期40天"), message);
        // The failure message lists the overdue bill numbers joined by a comma with no space, AR1
        // before AR4.
        assertTrue(message.contains("AR1,AR4"), message);
    }

    @Test
    void privilegeDaysLetAFailingDaysCheckPass() {
        // The journal is tied to order 51 through billid and entitykey. Its 5 privilege days are
        // expected to turn the 40-day failure of the days scheme into a pass.
        DataStore.seed("{\"ccm_journal\":[{\"billid\":51,\"entitykey\":\"ovd_order\",\"quotatype\":\"privilegeday\","
            + "\"amount\":5}]}");
        assertTrue((Boolean) check(51, 31).get("success"));
    }

    @Test
    void queryDaySumCountsTheDaysOfAStrategyThatAlsoNamesAnAmount() {
        // Strategy 21 is saved with calculateamt set to unsettled. The days query must still
        // report 40 maximum overdue days for customer 10 when the strategy also names an amount
        // field.
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(21L, "ccm_billstrategy");
        strategy.set("calculateamt", "unsettled");
        SaveServiceHelper.save(new DynamicObject[] { strategy });
        assertNumber("40", byValue(service.queryDaySum("CUS", Arrays.asList("10")), "10").get("maxOverdueDay"));
    }

    @Test
    void overdueAmountCheckFailsAboveTheAllowedAmount() {
        Map<String, Object> result = check(51, 32);
        assertFalse((Boolean) result.get("success"));
        // 500 + 300 + 100 USD * 7 = 1500 CNY against 1000 allowed.
        assertTrue(((String) result.get("message")).contains("实际逾期额度：¥1500.00，当前超额：¥500.00"),
            (String) result.get("message"));
        // Order 53 is expected to stay within the same 1000 CNY amount scheme.
        assertTrue((Boolean) check(53, 32).get("success"));
    }

    @Test
    void queryDaySumGivesQuotaTemporaryAndCurrentOverdueDays() {
        // Two customer values are asked for and exactly two rows are expected, one per customer.
        List<Map<String, Object>> rows = service.queryDaySum("CUS", Arrays.asList("10", "11"));
        assertEquals(2, rows.size());
        Map<String, Object> c10 = byValue(rows, "10");
        assertNumber("30", c10.get("quotaDay"));
        assertNumber("5", c10.get("quotaTmpDay"));
        assertNumber("40", c10.get("maxOverdueDay"));
        assertEquals("DAYS", c10.get("scheme"));
        // AR5 falls due today: no overdue days, and the days check passes.
        assertNumber("0", byValue(rows, "11").get("maxOverdueDay"));
        assertTrue((Boolean) check(52, 31).get("success"));
    }

    @Test
    void queryOverdueAmtConvertsToTheSchemeCurrency() {
        List<Map<String, Object>> rows = service.queryOverdueAmt("CUS", Arrays.asList("10", "12"));
        Map<String, Object> c10 = byValue(rows, "10");
        assertNumber("1000", c10.get("quotaOverdueAmt"));
        assertNumber("0", c10.get("tmpOverdueAmt"));
        assertNumber("1500", c10.get("actualOverdueAmt"));
        assertEquals("CNY", c10.get("currency"));
        // AR6 is in EUR, for which the rate table has no rate: it counts 0, AR7 counts 200.
        assertNumber("200", byValue(rows, "12").get("actualOverdueAmt"));
        // A dimension with no scheme behind it gives an empty list rather than an error.
        assertTrue(service.queryOverdueAmt("NONE", Arrays.asList("10")).isEmpty());
    }
}
