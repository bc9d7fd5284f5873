package kd.scmc.ccm.business.analysesum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 逾期单据查询: rows of the strategy's overdue bill (assingentity) that pass its overdue condition
 * (newdatafilter_tag) and whose role values give one of the requested dimension values.
 */
public class AnalyseSumOverdueBillQueryHelper {

    /**
     * Columns: the selectors, each role's bill field named [entryKey.]fullName[.masterid] as CreditService reads
     * it, the calculate date field, and the calculate amount field with "billcurrency" when the strategy names one.
     */
    public DataSet queryOverdueDayBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
            BillStrategy billStrategy, List<String> selectors) {
        // Column names are the bill field paths themselves, so a caller reads each column by the
        // path it selected.
        return query(scheme, dimensionValues, billStrategy, selectors, false);
    }

    /**
     * With reportNames the role columns are named role0, role1, ... and the calculate fields calculateDate and
     * calculateAmt, and billno, entryseq and billcurrency (whenever the entity config names a currency field) are
     * added (the overdue report's columns).
     */
    static DataSet query(CreditScheme scheme, List<DimensionValue> dimensionValues, BillStrategy strategy,
            List<String> selectors, boolean reportNames) {
        String entity = strategy.getAssingEntityKey();
        MainEntityType billType = MetadataServiceHelper.getDataEntityType(entity);
        EntityConfig config = new CreditServiceFacade().getConfig(entity);
        List<Role> roles = scheme.getDimension().getRoles();
        // output column -> bill field path
        Map<String, String> columns = new LinkedHashMap<>();
        selectors.forEach(s -> columns.put(s, s));
        String[] rolePaths = new String[roles.size()];
        boolean[] bigInt = new boolean[roles.size()];
        // Ends as the entry of the last role that lies in an entry; roles on the header leave it
        // unchanged.
        String entryKey = null;
        for (int i = 0; i < roles.size(); i++) {
            Field field = config.getField(roles.get(i).getElement());
            boolean inEntry = !StringUtils.isBlank(field.getEntryKey());
            entryKey = inEntry ? field.getEntryKey() : entryKey;
            rolePaths[i] = (inEntry ? field.getEntryKey() + "." : "") + field.getFullName();
            // The property is looked up by the name without the entry prefix.
            bigInt[i] = billType.getProperty(field.getFullName()) instanceof BigIntProp;
            // Base data with a master id is matched by master id: a non-bigint field is read through ".masterid".
            if (hasMasterId(roles.get(i)) && !bigInt[i]) {
                rolePaths[i] += ".masterid";
            }
            // Putting a key that is already present (a selector equal to a role path, or two roles
            // with one path) keeps one column at its first position with the latest path.
            columns.put(reportNames ? "role" + i : rolePaths[i], rolePaths[i]);
        }
        String date = strategy.getCalculateDate();
        String amount = strategy.getCalculateAmt();
        if (!StringUtils.isEmpty(date)) {
            columns.put(reportNames ? "calculateDate" : date, date);
        }
        if (!StringUtils.isEmpty(amount)) {
            columns.put(reportNames ? "calculateAmt" : amount, amount);
        }
        // The report reads billcurrency on every bill row; the analyse sum only beside an amount.
        if (!StringUtils.isEmpty(amount) || reportNames && !StringUtils.isEmpty(config.getCurrencyField())) {
            columns.put("billcurrency", config.getCurrencyField());
        }
        // Rows of the entry holding the amount (else the roles, for the report) stay apart by their entry row.
        String rowEntry = StringUtils.isEmpty(amount) || !amount.contains(".") ? null
            : amount.substring(0, amount.indexOf('.'));
        if (reportNames) {
            columns.put("billno", "billno");
            rowEntry = rowEntry == null ? entryKey : rowEntry;
            if (rowEntry != null) {
                columns.put("entryseq", rowEntry + ".seq");
            }
        } else if (rowEntry != null) {
            // The entry row id makes one output row per entry row, not per bill.
            columns.put(rowEntry + ".id", rowEntry + ".id");
        }

        String condition = strategy.getDataFilter();
        // Each path is queried once even when several columns read it.
        Set<String> selects = new LinkedHashSet<>(columns.values());
        // The bill fields the condition reads are queried too, but not returned.
        Expression.names(condition).stream().filter(n -> billType.findProperty(n) != null).forEach(selects::add);
        DataSet bills = QueryServiceHelper.queryDataSet(AnalyseSumOverdueBillQueryHelper.class.getName(), entity,
                String.join(",", selects), null, null);

        // An empty list of dimension values gives no rows.
        Set<String> wanted = dimensionValues.stream().map(DimensionValue::getValue).collect(Collectors.toSet());
        List<Object[]> rows = new ArrayList<>();
        for (Row bill : bills) {
            if (!Expression.test(condition, name -> selects.contains(name) ? bill.get(name) : null)) {
                continue;
            }
            DimensionValue value = new DimensionValue(scheme.getDimension());
            for (int i = 0; i < roles.size(); i++) {
                // Each role of each row may run up to two queries.
                value.putValue(roles.get(i), archiveRoleValue(roles.get(i), bigInt[i], bill.get(rolePaths[i])));
            }
            // The string is built in the scheme's role order and must equal the requested string
            // exactly.
            if (wanted.contains(value.getValue())) {
                // Values follow the order of the columns map, the same order as the fields below.
                rows.add(columns.values().stream().map(bill::get).toArray());
            }
        }
        RowMeta meta = bills.getRowMeta();
        kd.bos.algo.Field[] fields = columns.entrySet().stream()
            .map(c -> new kd.bos.algo.Field(c.getKey(), meta.getField(c.getValue(), true).getDataType()))
            .toArray(kd.bos.algo.Field[]::new);
        return DataSet.of(new RowMeta(fields), rows);
    }

    private static boolean hasMasterId(Role role) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(role.getBaseDataKey());
        return type != null && type.findProperty("masterid") != null;
    }

    /**
     * The role value as archives hold it (the rule of CreditService.getOverdueBillsMap): a bigint field's id is
     * mapped to its master id, and a CUSUNICODE customer to the first ccm_cusunicode record listing it.
     */
    private static Object archiveRoleValue(Role role, boolean bigInt, Object value) {
        if (bigInt && hasMasterId(role)) {
            DynamicObject master = QueryServiceHelper.queryOne(role.getBaseDataKey(), "masterid",
                new QFilter[] { new QFilter("id", "=", value) });
            // An id without a base data row is kept as it is.
            value = master == null ? value : master.getLong("masterid");
        }
        if ("CUSUNICODE".equals(role.getRoleType())) {
            DynamicObjectCollection codes = QueryServiceHelper.query("ccm_cusunicode", "id",
                new QFilter[] { new QFilter("entry.e_customer", "=", value) });
            // With no listing record the customer value is kept; with several, the first one
            // returned is used.
            value = codes == null || codes.isEmpty() ? value : codes.get(0).getLong("id");
        }
        return value;
    }
}
