package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;

/**
 * The strategy of a scheme for one bill entity (ccm_billstrategy). reduceops holds the forward
 * update op (the op that saves journals), increaseops the reverse ops (they delete them), checkops
 * the check ops; multi-select values are stored comma-wrapped (",submit,audit,"). forwardaction
 * (REDUCE or INCREASE) is the direction of the journals. Each checkentry row gives a filter and a
 * value formula (CRCondition JSON in newcheckfilter_tag / newcheckformula_tag); newdatafilter_tag
 * is the overdue condition on the overdue bill (assingentity).
 */
public class BillStrategy {

    private final String entityKey;
    private final String assingEntityKey;
    private final List<String> checkOps;
    private final List<String> reverseOps;
    private final String updateOp;
    private final String forwardAction;
    private final String plugin;
    private final String pluginType;
    private final String calculateDate;
    private final String calculateAmt;
    private final String dataFilter;
    private final List<CheckEntry> checkEntries = new ArrayList<>();

    public BillStrategy(DynamicObject strategy) {
        // Entity references are kept as their primary key text. An unset or empty key becomes
        // null.
        this.entityKey = refKey(strategy.get("entity"));
        this.assingEntityKey = refKey(strategy.get("assingentity"));
        this.checkOps = split(strategy.getString("checkops"));
        this.reverseOps = split(strategy.getString("increaseops"));
        List<String> forwardOps = split(strategy.getString("reduceops"));
        // Only the first reduceops value is used as the update op, so ",submit,audit," gives
        // submit.
        this.updateOp = forwardOps.isEmpty() ? null : forwardOps.get(0);
        String action = strategy.getString("forwardaction");
        // An empty forwardaction defaults to REDUCE, so the direction is never null.
        this.forwardAction = action == null || action.isEmpty() ? "REDUCE" : action;
        this.plugin = strategy.getString("plugin");
        this.pluginType = strategy.getString("plugintype");
        this.calculateDate = strategy.getString("calculatedate");
        this.calculateAmt = strategy.getString("calculateamt");
        // Only the expression text of the condition is kept. A condition without an expression
        // becomes null.
        this.dataFilter = expression(strategy.getString("newdatafilter_tag"));
        // Rows keep their stored order. CreditPluginProxy evaluates entries, and searches their
        // names for a row entry, in this order.
        for (DynamicObject row : strategy.getDynamicObjectCollection("checkentry")) {
            checkEntries.add(new CheckEntry(expression(row.getString("newcheckfilter_tag")),
                    expression(row.getString("newcheckformula_tag"))));
        }
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getAssingEntityKey() {
        return assingEntityKey;
    }

    public List<String> getCheckOps() {
        return checkOps;
    }

    public List<String> getReverseOps() {
        return reverseOps;
    }

    public String getUpdateOp() {
        return updateOp;
    }

    public String getForwardAction() {
        return forwardAction;
    }

    /** Class name of the strategy's check plug-in (a CreditChecker), or blank. */
    public String getPlugin() {
        return plugin;
    }

    public String getPluginType() {
        return pluginType;
    }

    public String getCalculateDate() {
        return calculateDate;
    }

    public String getCalculateAmt() {
        return calculateAmt;
    }

    /** Expression text of the overdue condition on the overdue bill, or null when none is set. */
    public String getDataFilter() {
        return dataFilter;
    }

    public List<CheckEntry> getCheckEntries() {
        return checkEntries;
    }

    /** One checkentry row: filter and value formula as expression texts (null when not set). */
    public static class CheckEntry {

        private final String filter;
        private final String formula;

        public CheckEntry(String filter, String formula) {
            this.filter = filter;
            this.formula = formula;
        }

        public String getFilter() {
            return filter;
        }

        public String getFormula() {
            return formula;
        }
    }

    private static String refKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    private static List<String> split(String ops) {
        List<String> list = new ArrayList<>();
        if (ops != null) {
            // ",submit, audit," gives [submit, audit]. Blanks around and between commas are
            // dropped.
            for (String op : ops.split(",")) {
                if (!op.trim().isEmpty()) {
                    list.add(op.trim());
                }
            }
        }
        return list;
    }

    private static String expression(String conditionJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        // Parses the stored CRCondition JSON. Text that is not valid CRCondition JSON fails here,
        // when the strategy is built.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        String expression = condition == null ? null : condition.getExpression();
        return expression == null || expression.trim().isEmpty() ? null : expression;
    }
}
