/*
 * Turns the bills of one entity into credit journals under a single scheme, then drives checking
 * and in-memory archive updates from those journals. The constructor picks the scheme's strategy
 * for the context's entity key; without one, buildJournals and check return empty lists. A caller
 * builds groups, loads archives for their dimension values, then passes the same groups and
 * archives to check or update. Role, org and currency fields come from the facade's EntityConfig.
 * Strategy filters and formulas are evaluated against bill and row values through resolve.
 */
package kd.scmc.ccm.business.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.expr.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.check.OverdueAmountChecker;
import kd.scmc.ccm.business.check.OverdueChecker;
import kd.scmc.ccm.business.check.QuotaCreditChecker;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.BillStrategy.CheckEntry;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * Runs one scheme's strategy for the context's bill entity: builds the journals of bills, loads
 * archives, checks journals with the strategy's checker and applies them to archive sums.
 */
public class CreditPluginProxy {

    /**
     * Matches dotted names such as billentry.qty or customer.id; a name cannot start with a digit,
     * so in "qty * 1.5" only qty is found.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    /**
     * Quoted text constants are removed before scanning so words inside them are not taken for
     * field names.
     */
    private static final Pattern QUOTED = Pattern.compile("'[^']*'|\"[^\"]*\"");

    private final CreditScheme scheme;
    private final CreditContext context;
    private final CreditServiceFacade facade;
    /**
     * Null when the scheme has no strategy for the context's entity key.
     */
    private final BillStrategy strategy;

    public CreditPluginProxy(CreditScheme scheme, CreditContext context, CreditServiceFacade facade) {
        this.scheme = scheme;
        this.context = context;
        this.facade = facade;
        this.strategy = scheme.getBillStrategy(context.getEntityKey());
    }

    /**
     * One group per bill. Each check entry row of the strategy gives a journal per bill, or per row
     * of the entry that the role fields (else the filter or formula) name: when its filter holds, the
     * formula's value is the amount, in the scheme currency for quota type amount. Rows whose credit
     * org the scheme does not control, or with an empty role value, give no journal; a bill without
     * journal gives no group.
     */
    public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
        List<JournalGroup> groups = new ArrayList<>();
        if (strategy == null) {
            return groups;
        }
        String entityKey = context.getEntityKey();
        EntityConfig config = facade.getConfig(entityKey);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
        // With no check entry rows, one entry with null filter and null formula is used, so its
        // journals get amount zero and only role values and org scope decide which rows give
        // journals.
        List<CheckEntry> entries = strategy.getCheckEntries().isEmpty()
                ? Collections.singletonList(new CheckEntry(null, null)) : strategy.getCheckEntries();
        for (DynamicObject bill : bills) {
            // A bill with pk 1001 on an entity without billno gets the number "1001".
            String billNo = type != null && type.findProperty("billno") != null ? bill.getString("billno")
                    : String.valueOf(bill.getPkValue());
            JournalGroup group = new JournalGroup(scheme, entityKey, bill.getLong("id"), billNo);
            String rowEntry = rowEntry(bill, type, config, entries);
            // A singleton list holding null runs the loop once for header-only bills; holder and
            // resolve treat the null row as reading from the bill.
            List<DynamicObject> rows = rowEntry == null ? Collections.singletonList(null)
                    : bill.getDynamicObjectCollection(rowEntry);
            for (DynamicObject row : rows) {
                DimensionValue dimensionValue = dimensionValue(bill, row, rowEntry, config);
                // Role values and org scope are settled before any filter is evaluated; a failing
                // row is skipped for every check entry.
                if (dimensionValue == null || !isOrgInScope(bill, row, rowEntry, config)) {
                    continue;
                }
                Function<String, Object> vars = name -> resolve(bill, row, rowEntry, name);
                for (CheckEntry entry : entries) {
                    // A failing filter adds nothing for this entry only; other entries may still
                    // match, so one row can give several journals.
                    if (!Expression.test(entry.getFilter(), vars)) {
                        continue;
                    }
                    Journal journal = new Journal();
                    journal.setScheme(scheme);
                    journal.setDimensionValue(dimensionValue);
                    journal.setEntityKey(entityKey);
                    journal.setBillId(group.getBillId());
                    journal.setBillNo(billNo);
                    journal.setOp(context.getOperateKey());
                    // The same direction for every journal of the build, REDUCE unless the
                    // strategy's forwardaction says otherwise.
                    journal.setDirection(strategy.getForwardAction());
                    BigDecimal amount = entry.getFormula() == null ? BigDecimal.ZERO
                            : toDecimal(Expression.eval(entry.getFormula(), vars));
                    journal.setBillAmount(amount);
                    journal.setAmount(amount);
                    // For quota types other than amount the value stays as evaluated and
                    // billCurrency stays null. With formula value 100 and rate 0.5, billAmount is
                    // 100 and amount is 50.
                    if ("amount".equals(scheme.getQuotaType().getQuotaType()) && config.getCurrencyField() != null) {
                        Long billCurrency = idOf(bill.get(config.getCurrencyField()));
                        journal.setBillCurrency(billCurrency);
                        journal.setAmount(convert(amount, billCurrency));
                    }
                    group.getJournals().add(journal);
                }
            }
            // A bill without journals gets no group, so check and update return no result for it.
            if (!group.getJournals().isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    public ArchiveCollection loadArchives(List<DimensionValue> dimensionValues) {
        // update later looks these archives up by each journal's dimension value.
        return facade.loadArchives(scheme, dimensionValues);
    }

    /** One result per bill, from the strategy's checker. */
    public List<CheckResult> check(List<JournalGroup> journalGroups, ArchiveCollection archives) {
        List<CheckResult> results = new ArrayList<>();
        // getChecker reads the strategy's plug-in settings, so without a strategy nothing is
        // checked.
        if (journalGroups == null || strategy == null) {
            return results;
        }
        // One checker serves every group of this call; a plug-in class is instantiated again on
        // each call of check.
        CreditChecker checker = getChecker();
        for (JournalGroup group : journalGroups) {
            results.add(checker.check(group, archives));
        }
        return results;
    }

    /**
     * Applies each journal to its archive in memory: REDUCE adds its amount to reducesum, INCREASE
     * to increasesum; reverse subtracts it again. Journals without archive are left out.
     */
    public List<CheckResult> update(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isReverse) {
        List<CheckResult> results = new ArrayList<>();
        if (journalGroups == null) {
            return results;
        }
        for (JournalGroup group : journalGroups) {
            for (Journal journal : group.getJournals()) {
                // A missing collection or a dimension value without an archive skips the journal
                // quietly.
                CreditArchive archive = archives == null ? null : archives.get(journal.getDimensionValue());
                if (archive == null) {
                    continue;
                }
                // Reverse negates the amount, so a forward update of REDUCE 100 followed by a
                // reverse update of the same groups adds 100 and then -100 to reducesum.
                BigDecimal amount = isReverse ? journal.getAmount().negate() : journal.getAmount();
                // A direction other than REDUCE or INCREASE changes no sum.
                if ("REDUCE".equals(journal.getDirection())) {
                    archive.reduceBalance(amount);
                } else if ("INCREASE".equals(journal.getDirection())) {
                    archive.increaseBalance(amount);
                }
            }
            // Every group gets a successful result, even when none of its journals found an
            // archive; no limit is compared here.
            CheckResult result = new CheckResult(scheme, group.getMainEntityKey());
            result.setSuccess(true);
            result.setBillno(group.getBillNo());
            results.add(result);
        }
        return results;
    }

    /** The strategy's check plug-in when one is set, else the checker of the scheme's quota type. */
    private CreditChecker getChecker() {
        String plugin = strategy.getPlugin();
        // The plug-in runs only when its class name is non-blank and its type is null or java; it
        // needs a no-argument constructor reachable by reflection.
        if (plugin != null && !plugin.trim().isEmpty()
                && (strategy.getPluginType() == null || "java".equals(strategy.getPluginType()))) {
            try {
                return (CreditChecker) Class.forName(plugin.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A class that cannot be found, built or cast to CreditChecker becomes a business
                // exception naming the class and the cause.
                throw new KDBizException(String.format(ResManager.loadKDString("信用检查插件%1$s不可用：%2$s",
                        "CreditPluginProxy_0", "scmc-ccm-business"), plugin, e));
            }
        }
        // Any quota type other than days or overdueamt, null included, gets QuotaCreditChecker.
        String quotaType = scheme.getQuotaType().getQuotaType();
        if ("days".equals(quotaType)) {
            return new OverdueChecker();
        } else if ("overdueamt".equals(quotaType)) {
            return new OverdueAmountChecker();
        }
        return new QuotaCreditChecker();
    }

    /** The entry whose rows give journals: that of an entry role field, else one the filter or formula names. */
    private String rowEntry(DynamicObject bill, MainEntityType type, EntityConfig config, List<CheckEntry> entries) {
        // Role fields come first, in role order: the first role mapped to an entry field fixes the
        // entry, even if the filters name another entry.
        for (Role role : scheme.getDimension().getRoles()) {
            Field field = config.getField(role.getElement());
            if (field != null && field.getEntryKey() != null) {
                return field.getEntryKey();
            }
        }
        // Otherwise names are tried per entry, filter before formula, in order of appearance;
        // filter "billentry.qty > 0" gives billentry when that property holds an entry collection
        // on this bill.
        for (CheckEntry entry : entries) {
            for (String expression : new String[] { entry.getFilter(), entry.getFormula() }) {
                for (String name : identifiers(expression)) {
                    String first = name.split("\\.")[0];
                    if (type != null && type.findProperty(first) != null && bill.get(first) instanceof DynamicObjectCollection) {
                        return first;
                    }
                }
            }
        }
        // Null means journals are built per bill from header fields only.
        return null;
    }

    private static Set<String> identifiers(String expression) {
        Set<String> names = new LinkedHashSet<>();
        if (expression != null) {
            // In "name = 'a.b'" only name is found, since the quoted a.b is stripped first. The
            // linked set keeps first-seen order without duplicates.
            Matcher matcher = IDENTIFIER.matcher(QUOTED.matcher(expression).replaceAll(""));
            while (matcher.find()) {
                names.add(matcher.group());
            }
        }
        return names;
    }

    /** The bill's dimension value for this row, or null when a role value is empty or a role is not mapped. */
    private DimensionValue dimensionValue(DynamicObject bill, DynamicObject row, String rowEntry, EntityConfig config) {
        // Roles are filled in dimension order; the first role without a value drops the whole row,
        // so a partial dimension value never reaches a journal.
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        for (Role role : scheme.getDimension().getRoles()) {
            Field field = config.getField(role.getElement());
            // An unmapped role, or one on an entry other than the row entry, gets a null holder
            // and so drops the row.
            DynamicObject holder = holder(bill, row, rowEntry, field);
            Object roleValue = holder == null ? null : roleValue(role, holder.get(field.getKey()));
            if (roleValue == null) {
                return null;
            }
            dimensionValue.putValue(role, roleValue);
        }
        return dimensionValue;
    }

    /**
     * A role value is the base data's masterid where the role's base data entity has one, else its
     * id; a CUSUNICODE role takes the id of the ccm_cusunicode record listing the customer.
     */
    private Object roleValue(Role role, Object value) {
        // Numbers and numeric text are accepted through idOf; an empty value gives null and drops
        // the row.
        Object id = idOf(value);
        if (id == null) {
            return null;
        }
        MainEntityType baseType = MetadataServiceHelper.getDataEntityType(role.getBaseDataKey());
        if (baseType != null && baseType.findProperty("masterid") != null) {
            // The masterid of an already loaded object is used first; the base data is queried by
            // id only when it is absent.
            Object masterId = value instanceof DynamicObject ? idOf(((DynamicObject) value).get("masterid")) : null;
            if (masterId == null) {
                DynamicObject master = QueryServiceHelper.queryOne(role.getBaseDataKey(), "masterid",
                        new QFilter[] { new QFilter("id", "=", id) });
                masterId = master == null ? null : master.getLong("masterid");
            }
            // A masterid of null or 0 keeps the plain id: id 42 with masterid 0 stays 42, and with
            // masterid 7 becomes 7.
            id = masterId == null || Long.valueOf(0L).equals(masterId) ? id : masterId;
        }
        // This runs after the masterid step, so the customer lookup uses the master id; without a
        // matching record the customer id is kept, and with several records the first returned row
        // wins.
        if ("CUSUNICODE".equals(role.getRoleType())) {
            DynamicObjectCollection codes = QueryServiceHelper.query("ccm_cusunicode", "id,entry.e_customer",
                    new QFilter[] { new QFilter("entry.e_customer", "=", id) });
            if (codes != null && !codes.isEmpty()) {
                id = codes.get(0).getLong("id");
            }
        }
        return id;
    }

    private boolean isOrgInScope(DynamicObject bill, DynamicObject row, String rowEntry, EntityConfig config) {
        Field orgField = config.getOrgField();
        DynamicObject holder = holder(bill, row, rowEntry, orgField);
        // When the org field sits on an entry other than the current row's, the first row of that
        // entry gives the org; an empty entry leaves no org.
        if (holder == null && orgField.getEntryKey() != null) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(orgField.getEntryKey());
            holder = rows.isEmpty() ? null : rows.get(0);
        }
        Long orgId = holder == null ? null : idOf(holder.get(orgField.getKey()));
        // A missing org id excludes the row even for a GLOBAL scheme.
        return orgId != null && scheme.isOrgInScope(orgId);
    }

    /** The object a field is read from: the bill for a header field, the current row for a field on its entry. */
    private static DynamicObject holder(DynamicObject bill, DynamicObject row, String rowEntry, Field field) {
        if (field == null) {
            return null;
        }
        if (field.getEntryKey() == null) {
            return bill;
        }
        return field.getEntryKey().equals(rowEntry) ? row : null;
    }

    /** Value of a name in a filter or formula: "entry.field" on the current row, else a path from the bill header. */
    private static Object resolve(DynamicObject bill, DynamicObject row, String rowEntry, String name) {
        Object value = bill;
        String path = name;
        // With rowEntry billentry, "billentry.qty" reads qty from the current row, while
        // "customer.name" walks from the bill header.
        if (row != null && name.startsWith(rowEntry + ".")) {
            value = row;
            path = name.substring(rowEntry.length() + 1);
        }
        // Each segment steps into a nested object, and "id" gives its primary key; an unknown
        // property, or a non-object part way along, gives null instead of an error.
        for (String segment : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject object = (DynamicObject) value;
            if ("id".equals(segment)) {
                value = object.getPkValue();
            } else if (object.getDynamicObjectType().getProperty(segment) == null) {
                return null;
            } else {
                value = object.get(segment);
            }
        }
        // A base data result is reduced to its primary key, so "customer" yields the customer's
        // pk.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private BigDecimal convert(BigDecimal amount, Long billCurrency) {
        long schemeCurrency = scheme.getCurrency();
        long rateTable = scheme.getExchangeRateTable();
        // Nothing is converted when the bill currency, scheme currency or rate table is unset
        // (null or 0), or when both currencies match.
        if (billCurrency == null || billCurrency == 0L || schemeCurrency == 0L || rateTable == 0L
                || billCurrency == schemeCurrency) {
            return amount;
        }
        // A missing rate counts the bill as 0, as for overdue amounts.
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(rateTable, billCurrency, schemeCurrency, new Date());
        return rate == null ? BigDecimal.ZERO : amount.multiply(rate);
    }

    private static Long idOf(Object value) {
        // A DynamicObject gives its pk, a Number its long value and numeric text its parsed value:
        // "123" gives 123 and "" gives null. Other text throws NumberFormatException.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        // Null counts as zero. Other values go through their text form, so Integer 5 gives 5 and
        // Double 0.1 gives exactly 0.1.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
