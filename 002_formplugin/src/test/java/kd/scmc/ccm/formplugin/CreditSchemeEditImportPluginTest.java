/*
 * Feeds credit scheme rows to the import plugin and checks the message list each row gets,
 * together with the defaults stored on an accepted scheme. The importRows helper wraps each
 * fragment in an object that starts with empty orgentry and entry collections, then imports every
 * row through one new form session. The rejection test builds rows that each break a single rule
 * and lists one message per row.
 */
package kd.scmc.ccm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormSession;
import kd.scmc.ccm.formplugin.scheme.CreditSchemeEditImportPlugin;

class CreditSchemeEditImportPluginTest {

    @BeforeEach
    void seed() {
        FormTestData.seed();
    }

    /**
     * The comma goes before every row except the first, because until then the builder holds only
     * "["; fragments that supply orgentry or entry repeat those keys after the empty defaults.
     */
    private static List<FormSession.ImportResult> importRows(String... rows) {
        FormSession s = FormSession.open("ccm_scheme", new CreditSchemeEditImportPlugin());
        StringBuilder json = new StringBuilder("[");
        for (String row : rows) {
            json.append(json.length() > 1 ? "," : "").append("{'orgentry':[],'entry':[],").append(row).append("}");
        }
        return s.importRows(FormTestData.rows(json.append("]").toString()), null);
    }

    /**
     * Returns one message list per imported row, in input order.
     */
    private static List<List<String>> messages(List<FormSession.ImportResult> results) {
        return results.stream().map(FormSession.ImportResult::getMessages).collect(Collectors.toList());
    }

    @Test
    void importedSchemeGetsDefaultsAndDuplicateChecks() {
        // The yearly row with every required field passes. The second row names org id 12 beside
        // O2 and is rejected as a duplicate O2, and the third names BS1 by number and by id 98 and
        // is rejected as a duplicate BS1.
        List<FormSession.ImportResult> results = importRows(
                "'number':'Y','validity':'YEAR','yearbegindate':'2025-04-01','mainorg':{'number':'O1'},"
                        + "'checktype':{'number':'KZFW001'},'orgentry':[{'org':{'number':'O1'}}],"
                        + "'entry':[{'billstrategy':{'number':'BS1'}}]",
                "'number':'P','validity':'PERPETUAL','mainorg':{'number':'O1'},'orgentry':[{'org':{'number':'O2'}},"
                        + "{'org':{'name':'x','id':12}}]",
                "'number':'Q','validity':'PERPETUAL','mainorg':{'number':'O1'},'entry':[{'billstrategy':{'number':"
                        + "'BS1'}},{'billstrategy':{'id':98}}]");
        assertEquals(List.of(List.of(), List.of("额度共享范围的“组织”不能重复，编码:【O2】。"),
                List.of("“单据策略”不能重复，编码:【BS1】。")), messages(results));
        // The accepted scheme gets status A, orgfunc HSZZ and issys false, a year end exactly one
        // year after 1 April 2025, and an org entry list holding only O1.
        DynamicObject scheme = results.get(0).getDataEntity();
        assertEquals(List.of("A", "HSZZ", false), List.of(scheme.get("status"), scheme.get("orgfunc"), scheme.get("issys")));
        assertEquals(LocalDate.of(2026, 4, 1),
                ((Date) scheme.get("yearenddate")).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals(List.of("O1"), scheme.getDynamicObjectCollection("orgentry").stream()
                .map(r -> r.getDynamicObject("org").getString("number")).collect(Collectors.toList()));
    }

    @Test
    void importRejections() {
        // The o1 and k1 prefixes supply a valid org and check type, so each later row breaks only
        // the one rule it targets.
        String o1 = "'mainorg':{'number':'O1'},";
        String k1 = o1 + "'checktype':{'number':'KZFW001'},";
        // Eighteen rows, each expected to give exactly one message in the same order: yearly
        // without a start day; perpetual with one; a date past the maximum; bad or missing orgs;
        // currency isolation against the exchange rate table; auto-create with KZFW003; default
        // quota or days with the wrong check type; orgs under global scope; duplicate or invalid
        // share orgs; duplicate or unusable bill strategies; an unknown check type; and an org by
        // id.
        List<FormSession.ImportResult> results = importRows("'validity':'YEAR'",
                "'validity':'PERPETUAL','yearbegindate':'2025-01-01'",
                "'yearbegindate':'3000-01-01'",
                "'mainorg':{'number':'O3'}",
                "'mainorg':{'number':'O5'}",
                "'mainorg':{'number':'O4'}",
                o1 + "'singlecurcontrol':true,'exratetable':{'number':'R'}",
                o1 + "'singlecurcontrol':false",
                o1 + "'checktype':{'number':'KZFW003'},'autocreatearchive':true",
                o1 + "'checktype':{'number':'KZFW002'},'defaultquota':100",
                o1 + "'checktype':{'number':'KZFW001'},'defaultdays':30",
                k1 + "'orgscope':'GLOBAL','orgentry':[{'org':{'number':'O2'}}]",
                k1 + "'orgentry':[{'org':{'number':'O2'}},{'org':{'number':'O2'}}]",
                k1 + "'orgentry':[{'org':{'number':'O3'}}]",
                k1 + "'entry':[{'billstrategy':{'number':'BS1'}},{'billstrategy':{'number':'BS1'}}]",
                k1 + "'entry':[{'billstrategy':{'number':'BS2'}}]",
                o1 + "'checktype':{'number':'NOPE'}",
                "'mainorg':{'id':13}");
        assertEquals(List.of(List.of("“有效期”是按年，请录入“年度起始日”。"), List.of("“有效期”是永久，不允许录入“年度起始日”。"),
                List.of("“年度起始日”的值 【3000-01-01】超出系统最大可选日期【2999-12-31】。"),
                List.of("“授信组织” 不是核算组织:编码【O3】。"),
                List.of("“授信组织”下“授信组织.编码=O5”引入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件。"),
                List.of("“授信组织” 数据不存在，或者没有权限:编码【O4】。"), List.of("“币别隔离”已开启，不允许录入“汇率表”。"),
                List.of("“币别隔离”未开启，请录入“汇率表”。"), List.of("“信用控制形式”编码:【KZFW003】，不允许开启自动创建档案。"),
                List.of("仅当信用控制形式是检查信用额度且自动创建档案时，才允许录入默认额度。"),
                List.of("仅当信用控制形式是检查信用天数且自动创建档案时，才允许录入默认信用天数。"),
                List.of("“控制组织范围”是集团范围时，不允许录入额度共享范围的“组织”。"), List.of("额度共享范围的“组织”不能重复，编码:【O2】。"),
                List.of("“额度共享范围.组织” 不是核算组织：编码【O3】。"), List.of("“单据策略”不能重复，编码:【BS1】。"),
                List.of("“单据策略”不可用：编码【BS2】。"), List.of("Field checktype: no ccm_checktype record {number=NOPE}"),
                List.of("“授信组织” 不是核算组织:编码【O3】。")), messages(results));
        // A single row built by put and imported through importRow gets the same O3 message as the
        // parsed rows.
        Map<String, Object> row = FormTestData.rows("[{'orgentry':[],'entry':[]}]").get(0);
        row.put("mainorg", JSON.parseObject("{'number':'O3'}"));
        assertEquals(List.of("“授信组织” 不是核算组织:编码【O3】。"),
                FormSession.open("ccm_scheme", new CreditSchemeEditImportPlugin()).importRow(row, null).getMessages());
    }
}
