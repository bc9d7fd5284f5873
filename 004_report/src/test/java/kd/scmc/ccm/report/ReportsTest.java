/*
 * Drives the four credit-control reports through FormSession with their form plug-ins, on the data
 * seeded from report-seed.json. Each test sets filter fields on the form and queries the report
 * list. It then checks rows, shown column keys, colours, F7 offers, opened bills or refusal tips.
 * The helpers open a form under the ccm app and flatten report rows, row values, primary keys and
 * top-level column keys into lists, so assertions can compare whole lists in order.
 */
package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormSession;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.report.analysedetail.AnalyseDetailReportPlugin;
import kd.scmc.ccm.report.analysesum.AnalyseSumReportPlugin;
import kd.scmc.ccm.report.archivechange.ArchiveChangeReportPlugin;
import kd.scmc.ccm.report.overdue.OverdueReportPlugin;

/**
 * The four reports run from their form plug-ins on report-seed.json: dimension 1 (one customer role), scheme 1
 * (KZFW001; archives 101 of customer 11: 1000 + temp 200 - 300 + 50, 103 of customer 12: 100 - 150), scheme 2
 * (KZFW002, archive 201: 10 + 2 days), scheme 6 (KZFW006, archive 601: 500); bill B501 of customer 11 is 100 USD
 * (rate 7) due 15 days ago; scheme 3 (KZFW001) belongs to org 2, where the user has no permission; scheme 4 (KZFW003,
 * the one enabled, strategy on the bill's amount at audit) has archive 401 of customer 11 in unit 31; user 1 runs.
 */
class ReportsTest {

    @BeforeEach
    void seed() {
        // The store is reset before each test because tests save strategies and entity configs and
        // post credit updates.
        DataStore.clear();
        DataStore.seedResource("report-seed.json");
    }

    @Test
    void analyseDetailShowsTheSchemesJournalsAndOpensTheBill() {
        FormSession s = open("ccm_analyse_detail_new", new AnalyseDetailReportPlugin());
        assertEquals(List.of(1L, 4L), ids(s.f7Rows(s.openF7("schema_s"))));
        // Choosing scheme 1 is expected to fill dimension_s with dimension 1 and caption role0_s
        // from its single role, which is why role1_s stays hidden.
        s.setValue("schema_s", 1L);
        assertEquals(1L, ((DynamicObject) s.getValue("dimension_s")).getPkValue());
        assertEquals("客户", s.getCaption("role0_s"));
        assertFalse(s.isVisible("role1_s"));
        FilterGrid grid = s.getControl("commonfs");
        assertEquals(List.of("scheme"), grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
        // The role F7 is expected to offer customers 11 and 12, the two customers holding archives
        // of scheme 1.
        assertEquals(List.of(11L, 12L), ids(s.f7Rows(s.openF7("role0_s"))));
        ReportList list = s.getControl("reportlistap");
        assertTrue(list.query());
        List<Row> rows = rows(list);
        assertEquals(List.of("B501", "B502"), values(rows, "billno"));
        assertEquals(List.of("审核", "提交"), values(rows, "billop"));
        // B501 is 100 USD, and at rate 7 the converted amount is 700. originalcurrency_amt holds
        // the currency's id (2), not an amount.
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("original_amt")));
        assertEquals(0, new BigDecimal("700").compareTo(rows.get(0).getBigDecimal("converted_amt")));
        assertEquals(2L, rows.get(0).getLong("originalcurrency_amt"));
        assertTrue(keys(list).containsAll(List.of("original_currency_group", "converted_currency_group", "role0")));

        // Row index 1 is B502, because indexes start at zero. Its bill opens in ccm_rptbill with
        // the pk as the string "502".
        list.hyperLinkClick(1);
        BillShowParameter shown = (BillShowParameter) s.getShownForms().get(0);
        assertEquals("ccm_rptbill", shown.getFormId());
        assertEquals("502", shown.getPkId());

        // role0_s takes an array of ids, so it works as a multi-select. Narrowing it to customer
        // 11 leaves only B501.
        s.setValue("role0_s", new Long[] { 11L });
        assertTrue(list.query());
        assertEquals(List.of("B501"), values(rows(list), "billno"));
    }

    @Test
    void analyseDetailShowsTheJournalsCreatorAndUnit() {
        // Auditing bill 501 through CreditService runs scheme 4, whose strategy acts at audit. The
        // journal it writes is where the report's creator (user 1) and measurement unit (31) come
        // from.
        new CreditService().update(new DynamicObject[] { BusinessDataServiceHelper.loadSingle(501L, "ccm_rptbill") }, "audit");
        FormSession s = open("ccm_analyse_detail_new", new AnalyseDetailReportPlugin());
        s.setValue("schema_s", 4L);
        ReportList list = s.getControl("reportlistap");
        assertTrue(list.query());
        assertTrue(keys(list).containsAll(List.of("creator", "measureunit_qty")));
        assertEquals(List.of(1L), values(rows(list), "creator"));
        assertEquals(List.of(31L), values(rows(list), "measureunit_qty"));
    }

    @Test
    void analyseSumAndOverdueKeepToTheRoleFilterOnEveryQuery() {
        FormSession s = open("ccm_analyse_sum_new_rpt", new AnalyseSumReportPlugin());
        s.setValue("dimension_s", 1L);
        s.setValue("schema_s", new Long[] { 1L, 2L, 6L });
        s.setValue("role0_s", new Long[] { 12L });
        ReportList list = s.getControl("reportlistap");
        // The query runs twice on purpose: the customer-12 filter must hold on a repeated query as
        // well as on the first.
        assertTrue(list.query());
        assertEquals(List.of(103L), values(rows(list), "id"));
        assertTrue(list.query());
        assertEquals(List.of(103L), values(rows(list), "id"));

        FormSession o = open("ccm_overdue_new_rpt", new OverdueReportPlugin());
        o.setValue("dimension_s", 1L);
        o.setValue("schema_s", new Long[] { 2L, 6L });
        o.setValue("role0_s", new Long[] { 12L });
        ReportList overdue = o.getControl("reportlistap");
        // Because of the &&, the second query runs only if the first succeeded. Both queries must
        // return no rows for customer 12 under schemes 2 and 6.
        assertTrue(overdue.query() && overdue.query());
        assertEquals(List.of(), rows(overdue));
    }

    @Test
    void analyseSumCountsOverdueDaysOfAStrategyThatAlsoNamesAnAmount() {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(2L, "ccm_billstrategy");
        // Strategy 2 now also names an amount field. The days of B501, due 15 days ago, must still
        // be counted.
        strategy.set("calculateamt", "amount");
        SaveServiceHelper.save(new DynamicObject[] { strategy });
        FormSession s = open("ccm_analyse_sum_new_rpt", new AnalyseSumReportPlugin());
        s.setValue("dimension_s", 1L);
        s.setValue("schema_s", new Long[] { 2L });
        ReportList list = s.getControl("reportlistap");
        assertTrue(list.query());
        assertEquals(0, new BigDecimal("15").compareTo(rows(list).get(0).getBigDecimal("actual_overdueday")));
    }

    @Test
    void analyseSumGivesOneRowPerArchiveWithIsOver() {
        FormSession s = open("ccm_analyse_sum_new_rpt", new AnalyseSumReportPlugin());
        s.setValue("dimension_s", 1L);
        s.setValue("schema_s", new Long[] { 1L, 2L, 6L });
        ReportList list = s.getControl("reportlistap");
        assertTrue(list.query());
        List<Row> rows = rows(list);
        // One row per archive is expected, in archive id order.
        assertEquals(List.of(101L, 103L, 201L, 601L), values(rows, "id"));
        // Archive 101 has 1000 + 200 - 300 + 50 = 950 available. Archive 103 has 100 - 150 = -50.
        assertEquals(0, new BigDecimal("950").compareTo(rows.get(0).getBigDecimal("availablequota_amt")));
        assertEquals(0, new BigDecimal("-50").compareTo(rows.get(1).getBigDecimal("availablequota_amt")));
        assertEquals(0, new BigDecimal("2").compareTo(rows.get(2).getBigDecimal("tmp_overdueday")));
        assertEquals(0, new BigDecimal("15").compareTo(rows.get(2).getBigDecimal("actual_overdueday")));
        assertEquals(0, new BigDecimal("700").compareTo(rows.get(3).getBigDecimal("actual_overdueamt")));
        // isover is 0 only for 101. Archive 103 is below zero, 201 has 15 days against 10 + 2
        // allowed, and 601 has 700 against 500. Row 1 (103) is then drawn in colour #FD6C6A.
        assertEquals(List.of(0, 1, 1, 1), values(rows, "isover"));
        assertEquals("#FD6C6A", list.getForeColor(1, "isover"));
        assertTrue(keys(list).containsAll(List.of("dimension_group", "_amt_group", "_overdueday_group", "_overdueamt_group")));

        // quatoover_s takes comma-wrapped values, as a multi-select combo stores them. ",1," keeps
        // the rows that are over, and ",0," keeps the others.
        s.setValue("quatoover_s", ",1,");
        assertTrue(list.query());
        assertEquals(List.of(103L, 201L, 601L), values(rows(list), "id"));
        s.setValue("quatoover_s", ",0,");
        assertTrue(list.query());
        assertEquals(List.of(101L), values(rows(list), "id"));
    }

    @Test
    void archiveChangeListsTheSchemesChangeBills() {
        FormSession s = open("ccm_archivechange_new_rpt", new ArchiveChangeReportPlugin());
        s.setValue("scheme_s", 1L);
        ReportList list = s.getControl("reportlistap");
        assertTrue(list.query());
        List<Row> rows = rows(list);
        assertEquals(List.of("AC2", "AC1", "AC3"), values(rows, "billno"));
        assertEquals(0, new BigDecimal("800").compareTo(rows.get(1).getBigDecimal("quotabefore_amt")));
        assertTrue(keys(list).containsAll(List.of("before_date_group", "now_date_group")));
        // Row 2 is AC3, and clicking it opens change bill 803.
        list.hyperLinkClick(2);
        assertEquals("803", ((BillShowParameter) s.getShownForms().get(0)).getPkId());

        s.setValue("role0_s", new Long[] { 11L });
        assertTrue(list.query());
        // The role filter on customer 11 drops AC3 and keeps AC2 and AC1 in their earlier order.
        assertEquals(List.of("AC2", "AC1"), values(rows(list), "billno"));
    }

    @Test
    void overdueAppendsTheOverdueBillsToTheArchives() {
        FormSession s = open("ccm_overdue_new_rpt", new OverdueReportPlugin());
        s.setValue("dimension_s", 1L);
        s.setValue("schema_s", new Long[] { 2L, 6L });
        // The bill-entity F7 offers the entity configs by primary key, and only ccm_rptbill is
        // expected.
        assertEquals(List.of("ccm_rptbill"), ids(s.f7Rows(s.openF7("billmainentity_s"))));
        ReportList list = s.getControl("reportlistap");
        assertTrue(list.query());
        List<Row> rows = rows(list);
        // The archive rows come first with an empty billno, followed by one B501 row per scheme.
        // In this report isover holds strings, while the sum report holds integers.
        assertEquals(List.of("", "", "B501", "B501"), values(rows, "billno"));
        assertEquals(List.of(2L, 6L, 2L, 6L), values(rows, "scheme"));
        assertEquals(List.of("0", "0", "1", "1"), values(rows, "isover"));
        Row days = rows.get(2);
        assertEquals(0, new BigDecimal("10").compareTo(days.getBigDecimal("quota_overdueday")));
        assertEquals(0, new BigDecimal("2").compareTo(days.getBigDecimal("tmp_overdueday")));
        assertEquals(0, new BigDecimal("15").compareTo(days.getBigDecimal("actual_overdueday")));
        Row amount = rows.get(3);
        // bill_overdueamt keeps B501's 100 in its own currency. actual_overdueamt is that amount
        // converted at rate 7.
        assertEquals(0, new BigDecimal("100").compareTo(amount.getBigDecimal("bill_overdueamt")));
        assertEquals(0, new BigDecimal("700").compareTo(amount.getBigDecimal("actual_overdueamt")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(1).getBigDecimal("quota_overdueamt")));

        s.setValue("quatoover_s", ",1,");
        assertTrue(list.query());
        // With the over filter, only the two B501 bill rows remain.
        assertEquals(List.of(2L, 6L), values(rows(list), "scheme"));
    }

    @Test
    void verifyQueryRefusesMissingFiltersAndUnmappedRoles() {
        // Both reports refuse to query without a scheme and add one tip each.
        FormSession detail = open("ccm_analyse_detail_new", new AnalyseDetailReportPlugin());
        assertFalse(detail.<ReportList>getControl("reportlistap").query());
        assertEquals(List.of("请先指定“信控方案”。"), detail.getTips());
        FormSession change = open("ccm_archivechange_new_rpt", new ArchiveChangeReportPlugin());
        assertFalse(change.<ReportList>getControl("reportlistap").query());
        assertEquals(List.of("请先指定“信控方案”。"), change.getTips());

        // Emptying the entry of config 1 removes the report test bill's field mappings, which the
        // sum and overdue reports use to place the customer role.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "ccm_entityconfig");
        config.getDynamicObjectCollection("entry").clear();
        SaveServiceHelper.save(new DynamicObject[] { config });
        for (AbstractFormPlugin plugin : new AbstractFormPlugin[] { new AnalyseSumReportPlugin(), new OverdueReportPlugin() }) {
            FormSession s = open(plugin instanceof OverdueReportPlugin ? "ccm_overdue_new_rpt" : "ccm_analyse_sum_new_rpt", plugin);
            ReportList list = s.getControl("reportlistap");
            // Without a dimension, the scheme F7 does not open (null) and adds a tip. The refused
            // query adds the same tip again, which gives the two tips.
            assertNull(s.openF7("schema_s"));
            assertFalse(list.query());
            assertEquals(List.of("请先指定“信控维度”。", "请先指定“信控维度”。"), s.getTips());
            s.setValue("dimension_s", 1L);
            // Once a dimension is set, the unmapped role refuses the query with a third tip, a
            // report query error.
            assertFalse(list.query());
            assertTrue(s.getTips().get(2).startsWith("报表查询错误：逾期单据【Report test bill】没有配置【客户】维度的字段映射"),
                    s.getTips().get(2));
            s.setValue("schema_s", new Long[] { 1L });
            // With scheme 1 selected, the query is expected to pass despite the missing mapping.
            assertTrue(list.query());
        }
    }

    private static FormSession open(String formId, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("ccm");
        // appId ccm is set on every report form opened here, as the plug-ins are run under that
        // app.
        return FormSession.open(parameter, plugin);
    }

    private static List<Row> rows(ReportList list) {
        List<Row> rows = new ArrayList<>();
        // getData is only iterable, so it is copied into a list to allow indexing and size checks.
        list.getData().forEach(rows::add);
        return rows;
    }

    private static List<Object> values(List<Row> rows, String col) {
        return rows.stream().map(r -> r.get(col)).collect(Collectors.toList());
    }

    private static List<Object> ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Only top-level show columns are read. A group gives its own key and hides its children's
     * keys, which is why group keys such as original_currency_group are asserted.
     */
    private static List<String> keys(ReportList list) {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn c : list.getShowColumns()) {
            keys.add(c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : ((ReportColumnGroup) c).getFieldKey());
        }
        return keys;
    }
}
