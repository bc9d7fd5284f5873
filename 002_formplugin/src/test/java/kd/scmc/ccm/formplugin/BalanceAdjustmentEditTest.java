/*
 * Exercises the balance adjustment bill form. It checks that the scheme lookup depends on the org
 * and that choosing a role fills each entry row's dimension value, archive id and balance. It also
 * checks that copying a saved bill rereads balances, and that import both rejects bad rows and
 * fills the fields of valid ones.
 */
package kd.scmc.ccm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormSession;
import kd.scmc.ccm.formplugin.journal.BalanceAdjustmentEdit;

class BalanceAdjustmentEditTest {

    @BeforeEach
    void seed() {
        FormTestData.seed();
    }

    /**
     * Keeps the row order, so list assertions also check the order of the lookup rows.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Uses compareTo rather than equals so a scale difference such as 850 against 850.00 still
     * passes; the actual value becomes the failure message.
     */
    private static void assertAmount(long expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void schemeAndRolesFillBalancesAndCopyRereadsThem() {
        FormSession s = FormSession.open("ccm_balanceadjustment", new BalanceAdjustmentEdit());
        // With no org, opening the scheme lookup returns null and leaves a tip asking for the
        // credit org first.
        s.setValue("org", null);
        assertNull(s.openF7("scheme"));
        assertEquals(List.of("请先录入授信组织。"), s.getTips());
        s.setValue("org", 11L);
        // Org 11 offers only schemes 81 and 82.
        assertEquals(List.of(81L, 82L), ids(s.f7Rows(s.openF7("scheme"))));

        s.setValue("scheme", 81L);
        assertTrue(s.isMustInput("role0"));
        s.setValue("roletype0", "bd_customer");
        // The role0 lookup offers only customers 31 and 32 under scheme 81.
        assertEquals(List.of(31L, 32L), ids(s.f7Rows(s.openF7("role0", 0))));
        s.setValue("role0", 31L, 0);
        // Customer 31 is stored as the string "31" and matches archive 91, whose balance is 850.
        assertEquals("31", s.getValue("dimensionvalue", 0));
        assertEquals(91L, s.getValue("archiveid", 0));
        assertAmount(850, s.getValue("balance", 0));
        // An amount is entered before switching to customer 33, which has no archive, so the
        // archive id and balance are cleared.
        s.setValue("amount", 10, 0);
        s.setValue("role0", 33L, 0);
        assertNull(s.getValue("archiveid", 0));
        assertNull(s.getValue("balance", 0));
        // Clearing the role also clears the entered amount, not just the balance.
        s.setValue("role0", null, 0);
        assertNull(s.getValue("balance", 0));
        assertNull(s.getValue("amount", 0));

        // Copying saved bill 97 resets its status to A, shows the balance 850 read again, and
        // shows the adjusted balance 950.
        FormSession copy = FormSession.copy("ccm_balanceadjustment", 97L, new BalanceAdjustmentEdit());
        assertEquals("A", copy.getValue("billstatus"));
        assertAmount(850, copy.getValue("balance", 0));
        assertAmount(950, copy.getValue("adjustedbalance", 0));
    }

    @Test
    void importRejectionsAndFilledRows() {
        FormSession s = FormSession.open("ccm_balanceadjustment", new BalanceAdjustmentEdit());
        // Each use of this template gives a Customer dimension and one entry row with amount 100;
        // %s becomes the digit after C in the customer number.
        String row = "'roletype0':'bd_customer','entry':[{'role0':{'number':'C%s'},'amount':100}]";
        List<Map<String, Object>> rows = FormTestData.rows("["
                + "{'billno':'BA-001','org':{'number':'O1'}},"
                + "{'billno':'N1','org':{'number':'O3'}},"
                + "{'billno':'N2','org':{'number':'O4'}},"
                + "{'billno':'N3','org':{'number':'O2'},'scheme':{'number':'S4'}},"
                + "{'billno':'N4','org':{'number':'O2'},'scheme':{'number':'S1'}},"
                + "{'billno':'N5','org':{'number':'O1'},'scheme':{'number':'S1'}," + String.format(row, 3) + "},"
                + "{'billno':'N6','org':{'number':'O1'},'scheme':{'number':'S1'}," + String.format(row, 1) + "},"
                + "{'billno':'N7','org':{'id':13}},{'billno':'N8','scheme':{'id':81}}]");
        // Row 8 names its scheme by id, and org O2 is put in after parsing, so the row fails on
        // the org and scheme mismatch.
        rows.get(8).put("org", JSON.parseObject("{'number':'O2'}"));
        // The "new" import type turns the existing bill number BA-001 into a rejection.
        List<FormSession.ImportResult> results = s.importRows(rows, Map.of("importtype", "new"));
        // Expected messages per row, in order: number already used; O3 is not an accounting org;
        // O4 is outside the user's permission; S4 is not audited and enabled; org and scheme
        // mismatch; the C3 row, with its row index, finds no valid archive; C1 passes; org id 13
        // is reported under number O3; and a mismatch again.
        assertEquals(List.of(List.of("该单据编号已存在，请重新输入。"), List.of("“授信组织” 不是核算组织:编码【O3】。"),
                List.of("授信组织【O4】不在用户权限范围内。"), List.of("信控方案必须为审核态，并且是启用状态，请检查。"),
                List.of("授信组织与信控方案授信组织不一致。"), List.of("row 0: 导入的维度和信控方案匹配不到有效的信用档案。"), List.of(),
                List.of("“授信组织” 不是核算组织:编码【O3】。"), List.of("授信组织与信控方案授信组织不一致。")),
                results.stream().map(FormSession.ImportResult::getMessages).collect(Collectors.toList()));
        // The accepted row gets status A, dimension value "31", archive 91, balance 850 and, with
        // amount 100, an adjusted balance of 950.
        DynamicObject bill = results.get(6).getDataEntity();
        DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
        assertEquals(List.of("A", "31", 91L), List.of(bill.get("billstatus"), entry.get("dimensionvalue"),
                entry.get("archiveid")));
        assertAmount(850, entry.get("balance"));
        assertAmount(950, entry.get("adjustedbalance"));
    }
}
