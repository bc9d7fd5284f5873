/*
 * Drives the archive application form through FormSession, checking how the chosen scheme shapes
 * the form. It covers which fields show or must be filled, the default dates, lookups that leave
 * out members already archived or already entered, quota values filled from a grade, and the
 * messages that row import returns. Data is reseeded before each test, and helpers turn stored
 * dates into local days and lookup rows into primary keys so assertions compare plain values.
 */
package kd.scmc.ccm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormSession;
import kd.scmc.ccm.formplugin.archive.ArchiveApplyEdit;

class ArchiveApplyEditTest {

    /**
     * Reseeding before each test keeps one test's saves, such as the application saved in the
     * first test, from changing what another test's lookups offer.
     */
    @BeforeEach
    void seed() {
        FormTestData.seed();
    }

    /**
     * Uses the system default zone, the same zone LocalDate.now() uses in the assertions, so a
     * stored date lands on the expected calendar day.
     */
    private static LocalDate day(Object date) {
        return ((Date) date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The cast assumes the seeded primary keys are Long values.
     */
    private static long id(Object value) {
        return (Long) ((DynamicObject) value).getPkValue();
    }

    /**
     * Opens the lookup for key on the given entry row and returns the primary keys of the offered
     * rows in the order they are shown.
     */
    private static List<Object> f7Ids(FormSession s, String key, int row) {
        return s.f7Rows(s.openF7(key, row)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void perpetualSchemeFromParameterFiltersF7sAndFillsRows() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("ccm_archive_apply");
        // The scheme id goes in as a string custom parameter, and the form is expected to
        // preselect scheme 81 on open without any setValue.
        p.setCustomParam("schemeId", "81");
        FormSession s = FormSession.open(p, new ArchiveApplyEdit());
        assertEquals(81L, id(s.getValue("scheme")));
        assertEquals(21L, id(s.getValue("currency")));
        // Scheme 81 is perpetual, so the year picker and date range are hidden, grade is shown,
        // the first dimension member is required, and the amount quota is shown while the days
        // quota is not.
        assertFalse(s.isVisible("applyyear"));
        assertFalse(s.isVisible("daterange"));
        assertTrue(s.isVisible("grade"));
        assertTrue(s.isMustInput("role0"));
        assertTrue(s.isVisible("quota_amount"));
        assertFalse(s.isVisible("quota_days"));
        // A perpetual scheme defaults the begin date to today and the end date to today plus 100
        // years.
        assertEquals(LocalDate.now(), day(s.getValue("begindate")));
        assertEquals(LocalDate.now().plusYears(100), day(s.getValue("enddate")));
        assertEquals(List.of(81L, 82L, 83L), s.f7Rows(s.openF7("scheme")).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // Customers 31 and 32 are archived under the scheme; 33 entered on row 0 is hidden on row 1.
        s.setValue("roletype0", "bd_customer");
        assertEquals(List.of(33L), f7Ids(s, "role0", 0));
        s.setValue("role0", 33L, 0);
        s.createNewEntryRow("entry");
        // Row 1 offers nothing at all, because 31 and 32 are archived and 33 is already used on
        // row 0.
        assertEquals(List.of(), f7Ids(s, "role0", 1));
        // Grade 95 fills row 1 with a quota amount of 3000 and quota days of 30, even though the
        // days field is hidden for this scheme.
        s.setValue("grade", 95L);
        assertEquals(0, new BigDecimal(3000).compareTo((BigDecimal) s.getValue("quota_amount", 1)));
        assertEquals(30, s.getValue("quota_days", 1));

        // The end date is set to the epoch, yet after save it is back to today plus 100 years, so
        // save replaces the user's end date on a perpetual scheme.
        s.setValue("enddate", new Date(0));
        s.doOperation("save");
        assertEquals(LocalDate.now().plusYears(100), day(s.getValue("enddate")));
    }

    @Test
    void yearlySchemeOffersFiveYearsAndMaterialFillsUnit() {
        FormSession s = FormSession.open("ccm_archive_apply", new ArchiveApplyEdit());
        // Scheme 82 is yearly, so the year picker appears and becomes required.
        s.setValue("scheme", 82L);
        assertTrue(s.isVisible("applyyear"));
        assertTrue(s.isMustInput("applyyear"));
        int year = LocalDate.now().getYear();
        // The five year options run from last year to three years ahead and are stored as strings.
        assertEquals(List.of(String.valueOf(year - 1), String.valueOf(year + 3)), List.of(
                s.getComboItems("applyyear").get(0).getValue(), s.getComboItems("applyyear").get(4).getValue()));
        assertEquals(5, s.getComboItems("applyyear").size());
        // Choosing 2025 gives a window from 1 April 2025 to 1 April 2026, exactly one year long.
        s.setValue("applyyear", "2025");
        assertEquals(LocalDate.of(2025, 4, 1), day(s.getValue("begindate")));
        assertEquals(LocalDate.of(2026, 4, 1), day(s.getValue("enddate")));

        // Scheme 83 uses quantity quotas, so grade and amount are hidden and quantity is shown.
        s.setValue("scheme", 83L);
        assertFalse(s.isVisible("grade"));
        assertTrue(s.isVisible("quota_qty"));
        assertFalse(s.isVisible("quota_amount"));
        s.setValue("roletype0", "bd_material");
        s.setValue("role0", 41L, 0);
        // Picking material 41 fills row 0's quantity unit with 51.
        assertEquals(51L, id(s.getValue("measureunit_qty", 0)));
    }

    @Test
    void importRejections() {
        FormSession s = FormSession.open("ccm_archive_apply", new ArchiveApplyEdit());
        // Five rows each get one message list, in input order: the begin date is after the end
        // date; org O2 differs from scheme S1's org; dimension type 0 is missing where Customer is
        // expected; Material is given instead of Customer; and the last row passes.
        List<FormSession.ImportResult> results = s.importRows(FormTestData.rows("["
                + "{'org':{'number':'O1'},'scheme':{'number':'S1'},'begindate':'2025-02-01','enddate':'2025-01-01'},"
                + "{'org':{'number':'O2'},'scheme':{'number':'S1'},'begindate':'2025-01-01','enddate':'2025-02-01'},"
                + "{'org':{'number':'O1'},'scheme':{'number':'S1'},'begindate':'2025-01-01','enddate':'2025-02-01'},"
                + "{'org':{'number':'O1'},'scheme':{'number':'S1'},'begindate':'2025-01-01','enddate':'2025-02-01',"
                + "'roletype0':'bd_material'},"
                + "{'org':{'number':'O1'},'scheme':{'number':'S1'},'begindate':'2025-01-01','enddate':'2025-02-01',"
                + "'roletype0':'bd_customer','currency':null}]"), null);
        assertEquals(List.of(List.of("生效日期范围的开始时间不能大于结束时间。"),
                List.of("档案申请单授信组织与信用方案授信组织不一致。"),
                List.of("维度成员类型0设置不正确，应该选择Customer，实际未录入。"),
                List.of("维度成员类型0设置不正确，应该选择Customer，实际选择Material。"), List.of()),
                results.stream().map(FormSession.ImportResult::getMessages).collect(Collectors.toList()));
        // The passing row was imported with a null currency but ends up with currency 21.
        assertEquals(21L, id(results.get(4).getDataEntity().get("currency")));
    }
}
