/*
 * Tests the bill strategy form and its import plugin. The edit test walks one session: lookups
 * offer registered bills, choosing a bill fills the operation combos and clears check rows, and
 * the filter buttons open condition and formula forms and take back their results. Choosing the
 * overdue bill fills the date and amount field combos, and the check type switches which fields
 * show or are required. The import test checks one rejection message per bad row and the defaults
 * stored on an accepted strategy.
 */
package kd.scmc.ccm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormSession;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.scmc.ccm.formplugin.base.StrategySettingEdit;
import kd.scmc.ccm.formplugin.base.StrategySettingImportPlugin;

class StrategySettingTest {

    @BeforeEach
    void seed() {
        FormTestData.seed();
    }

    /**
     * Returns the combo values in the order the combo offers them.
     */
    private static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void strategyFormOffersRegisteredBillsOpsFieldsAndEditors() {
        FormSession s = FormSession.open("ccm_billstrategy", new StrategySettingEdit());
        // Only the registered ccm_testbill is offered for both the business bill and the overdue
        // bill.
        assertEquals(List.of("ccm_testbill"), s.f7Rows(s.openF7("entity")).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(List.of("ccm_testbill"), s.f7Rows(s.openF7("assingentity")).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Clicking the filter before a bill is chosen opens nothing and only leaves a tip.
        s.click("checkfilter");
        assertEquals(List.of("请先选择业务单据"), s.getTips());

        // Row 0 gets a formula before the bill is chosen, to show that choosing the bill clears it
        // while keeping one row.
        s.setValue("checkformula", "old", 0);
        s.setValue("entity", "ccm_testbill");
        assertEquals(List.of("save", "audit"), values(s.getComboItems("reduceops")));
        assertEquals(List.of("save", "audit"), values(s.getComboItems("checkops")));
        assertEquals(1, s.getModel().getEntryRowCount("checkentry"));
        assertNull(s.getValue("checkformula", 0));

        s.click("checkfilter");
        // The condition form opens modally and receives the entity number and a field tree that
        // includes entry.e_amount.
        FormShowParameter shown = s.getShownForms().get(0);
        assertEquals("botp_condition", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("ccm_testbill", shown.getCustomParam("entitynumber"));
        assertTrue(((String) shown.getCustomParam("treenodes")).contains("entry.e_amount"));
        // The exprTran text of the returned condition goes into checkfilter, and the whole JSON
        // goes into newcheckfilter_tag.
        String cond = "{\"expression\":\"total > 100\",\"description\":\"\",\"exprTran\":\"Total > 100\"}";
        s.returnFromForm("checkfilter", cond);
        assertEquals("Total > 100", s.getValue("checkfilter", 0));
        assertEquals(cond, s.getValue("newcheckfilter_tag", 0));
        // Emptying the filter text clears the stored JSON; a returned "{}" also leaves it empty,
        // even right after a valid condition.
        s.setValue("checkfilter", "", 0);
        assertNull(s.getValue("newcheckfilter_tag", 0));
        s.returnFromForm("checkfilter", cond);
        s.returnFromForm("checkfilter", "{}");
        assertNull(s.getValue("newcheckfilter_tag", 0));
        // The formula button opens botp_formula as the second shown form.
        s.click("checkformula");
        assertEquals("botp_formula", s.getShownForms().get(1).getFormId());

        // The overdue filter clicked without an overdue bill adds a second tip.
        s.click("datafilter");
        assertEquals("请选择逾期单据", s.getTips().get(1));
        s.setValue("assingentity", "ccm_testbill");
        // The date combo offers bizdate and entry.e_duedate, and the amount combo offers total and
        // entry.e_amount; entry fields are captioned as key(key).
        assertEquals(List.of("bizdate", "entry.e_duedate"), values(s.getComboItems("calculatedate")));
        assertEquals(List.of("total", "entry.e_amount"), values(s.getComboItems("calculateamt")));
        assertEquals("entry.e_amount(entry.e_amount)",
                s.getComboItems("calculateamt").get(1).getCaption().getLocaleValue());

        // Check type 64 makes the amount field required. Type 62 makes it optional, hides the
        // reduce operations, shows fs_baseinfo1, requires the overdue bill and date, and clears
        // the overdue bill chosen earlier. Type 61 shows the reduce operations again and drops the
        // overdue bill requirement.
        s.setValue("checktype", 64L);
        assertTrue(s.isMustInput("calculateamt"));
        s.setValue("checktype", 62L);
        assertFalse(s.isMustInput("calculateamt"));
        assertFalse(s.isVisible("reduceops"));
        assertTrue(s.isVisible("fs_baseinfo1"));
        assertTrue(s.isMustInput("assingentity"));
        assertTrue(s.isMustInput("calculatedate"));
        assertNull(s.getValue("assingentity"));
        s.setValue("checktype", 61L);
        assertTrue(s.isVisible("reduceops"));
        assertFalse(s.isMustInput("assingentity"));
    }

    @Test
    void strategyImportRejectionsAndDefaults() {
        FormSession s = FormSession.open("ccm_billstrategy", new StrategySettingImportPlugin());
        List<Map<String, Object>> rows = FormTestData.rows("["
                + "{'number':'N0','entity':{'number':'ccm_other'}},"
                + "{'number':'N5','entity':{'number':'ccm_testbill'},'assingentity':{'number':'ccm_other'}},"
                + "{'number':'N1','entity':{'number':'ccm_testbill'},'checktype':{'number':'KZFW003'}},"
                + "{'number':'N2','checktype':{'number':'KZFW002'},'reduceops':'save'},"
                + "{'number':'N3','checktype':{'number':'KZFW002'},'checkentry':[{'checkformula':'total'}]},"
                + "{'number':'N4','checktype':{'number':'KZFW001'},'calculatedate':'bizdate'},"
                + "{'number':'OK','entity':{'number':'ccm_testbill'},'checktype':{'number':'KZFW001'}},"
                + "{'number':'N6','checktype':{'id':63}},"
                + "{'number':'OK2','entity':{'id':'ccm_testbill'},'checktype':{'id':61}}]");
        // Row 2's check type is replaced by a newly parsed object with the same number; its
        // expected message is unchanged.
        rows.get(2).put("checktype", JSON.parseObject("{'number':'KZFW003'}"));
        List<FormSession.ImportResult> results = s.importRows(rows, null);
        // Expected per row: the business bill is not registered; the overdue bill is not
        // registered; KZFW003 is unavailable; KZFW002 may not have reduce or return operations;
        // KZFW002 may not have check formulas; KZFW001 may not have the overdue condition, filter
        // or date; OK passes; id 63 is unavailable and reported by its id; OK2, given by ids,
        // passes.
        assertEquals(List.of(List.of("业务单据【ccm_other】未进行单据注册，请检查【单据注册】。"),
                List.of("逾期单据【ccm_other】未进行单据注册，请检查【单据注册】。"),
                List.of("信用控制形式【KZFW003】不可用，请检查【信控形式】。"),
                List.of("信用控制形式:【KZFW002】不允许配置【信用占用操作】及【信用返还操作】。"),
                List.of("信用控制形式:【KZFW002】不允许配置【检查策略.取值公式】及【检查策略.公式(后台)】。"),
                List.of("信用控制形式:【KZFW001】不允许配置【逾期条件】、【过滤条件(后台)】及【计算日期】。"), List.of(),
                List.of("信用控制形式【63】不可用，请检查【信控形式】。"), List.of()),
                results.stream().map(FormSession.ImportResult::getMessages).collect(Collectors.toList()));
        // The accepted strategy is stored with enable "1", status A, java plugin types and issys
        // false, and its overdue bill defaults to ccm_testbill although the row did not name one.
        DynamicObject saved = results.get(6).getDataEntity();
        assertEquals(List.of("1", "A", "java", "java", false, "ccm_testbill"), List.of(saved.get("enable"),
                saved.get("status"), saved.get("plugintype"), saved.get("recalculateplugintype"), saved.get("issys"),
                saved.getDynamicObject("assingentity").getPkValue()));
    }
}
