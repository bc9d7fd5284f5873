/*
 * Reads a scenario JSON file named by the first argument, replaces the whole data store with its
 * records, then runs its steps in order. A step with "service" calls a CreditControlService method
 * found by reflection, a step with "form" replays actions on a form session, and any other step
 * runs a report query. Results are reduced by plain to numbers, strings, maps and lists before
 * printing. A RuntimeException inside a step is printed as that step's error and the run goes on;
 * checked exceptions end main.
 */
package kd.scmc.ccm.example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormSession;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.scmc.ccm.mservice.CreditControlService;

/**
 * A short host for the credit-control module: it loads a scenario file (records for the data store, then steps)
 * and runs each step the way the platform would: a CreditControlService call, a form session with a form
 * plug-in, or a report run from its form plug-in. Each step's result is printed as JSON.
 */
public class ScenarioRunner {

    /**
     * One service instance is shared by all steps.
     */
    private final CreditControlService service = new CreditControlService();

    public static void main(String[] args) throws Exception {
        // The scenario path must be given. Without it, args[0] throws before the store is touched.
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0])));
        DataStore.clear();
        // Clearing first leaves only the scenario's records in the store. The records object is
        // handed over as JSON text.
        DataStore.seed(scenario.getJSONObject("records").toJSONString());
        ScenarioRunner runner = new ScenarioRunner();
        for (Object s : scenario.getJSONArray("steps")) {
            JSONObject step = (JSONObject) s;
            Object result;
            try {
                // A step with neither a "service" nor a "form" key is taken as a report step.
                result = step.containsKey("service") ? runner.service(step)
                        : step.containsKey("form") ? runner.form(step) : runner.report(step);
            } catch (RuntimeException ex) {
                // String.valueOf turns a null message into "null", because Map.of rejects null
                // values.
                result = Map.of("error", String.valueOf(ex.getMessage()));
            }
            System.out.println("== " + step.getString("title"));
            // WriteMapNullValue keeps null fields in the output. DisableCircularReferenceDetect
            // prints repeated objects in full instead of fastjson $ref references.
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /** {"service": method, "args": [...]}: bills are given as {"entity": e, "ids": [..]} or {"entity": e, "id": x}. */
    private Object service(JSONObject step) throws Exception {
        JSONArray args = step.getJSONArray("args");
        // getMethods includes inherited public methods. The first method whose name and parameter
        // count both match is used, so overloads of equal arity are not told apart by type.
        for (Method method : CreditControlService.class.getMethods()) {
            if (method.getName().equals(step.getString("service")) && method.getParameterCount() == args.size()) {
                Parameter[] params = method.getParameters();
                Object[] values = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    // Each JSON argument is converted by the declared type of its parameter.
                    values[i] = argument(params[i].getType(), args.get(i));
                }
                try {
                    return method.invoke(service, values);
                } catch (InvocationTargetException ex) {
                    // the service's own exception, reported like any other failed step
                    throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : ex;
                }
            }
        }
        // Reached only when no public method matches both the name and the number of args.
        throw new IllegalArgumentException("No service method " + step.getString("service"));
    }

    /**
     * Converts a JSON value to a parameter type. For example, {"entity": e, "ids": [1, 2]} gives a
     * DynamicObject[] of two bills in that order, a number gives a Long, and a JSON array gives an
     * insertion-ordered Set or a List of strings. Any other type gets the parsed JSON value
     * unchanged.
     */
    private static Object argument(Class<?> type, Object json) {
        if (type == DynamicObject[].class) {
            JSONObject bills = (JSONObject) json;
            return bills.getJSONArray("ids").stream().map(id -> DataStore.get(bills.getString("entity"), id))
                    .toArray(DynamicObject[]::new);
        } else if (type == DynamicObject.class) {
            return DataStore.get(((JSONObject) json).getString("entity"), ((JSONObject) json).get("id"));
        } else if (type == Long.class) {
            return ((Number) json).longValue();
        } else if (type == Set.class) {
            return new LinkedHashSet<>(((JSONArray) json).toJavaList(String.class));
        } else if (type == List.class) {
            return ((JSONArray) json).toJavaList(String.class);
        }
        return json;
    }

    /**
     * {"form": id, "plugin": class, "load"|"copy": pk, "params": {..}, "actions": [..], "show": [field keys]}.
     * Actions: {"set": key, "value": v[, "row": r]}, {"click": key}, {"f7": key[, "row": r]}, {"op": key},
     * {"return": actionId, "data": d}, {"import": [rows][, "option": {..}]}.
     */
    private Object form(JSONObject step) {
        String formId = step.getString("form");
        FormSession session;
        if (step.containsKey("copy")) {
            // "copy" takes precedence, so any "load" or "params" on the same step is ignored.
            session = FormSession.copy(formId, step.get("copy"), FormSession.plugin(step.getString("plugin")));
        } else {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formId);
            if (step.containsKey("load")) {
                // Setting a pk opens the existing bill; without "load" the form opens as a new
                // one.
                parameter.setPkId(step.get("load"));
            }
            JSONObject params = step.getJSONObject("params");
            if (params != null) {
                params.forEach(parameter::setCustomParam);
            }
            session = FormSession.open(parameter, FormSession.plugin(step.getString("plugin")));
        }
        List<Object> actions = new ArrayList<>();
        JSONArray actionSteps = step.getJSONArray("actions");
        // A missing "actions" array counts as empty. Each action's result is kept in order.
        for (Object a : actionSteps == null ? new JSONArray() : actionSteps) {
            actions.add(action(session, (JSONObject) a));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("actions", actions);
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> hidden = new ArrayList<>();
        List<String> mustInput = new ArrayList<>();
        Map<String, Object> combos = new LinkedHashMap<>();
        // "show" is required; a step without it fails with a NullPointerException, which is
        // printed as the step's error.
        for (String key : step.getJSONArray("show").toJavaList(String.class)) {
            if (!session.isVisible(key)) {
                hidden.add(key);
            }
            // panels and entries show their visibility only
            if (session.getControl(key) instanceof FieldEdit) {
                values.put(key, plain(session.getValue(key)));
                // Must-input is checked only for field controls, because panels and entries carry
                // no value.
                if (session.isMustInput(key)) {
                    mustInput.add(key);
                }
            }
            List<ComboItem> items = session.getControl(key) instanceof ComboEdit ? session.getComboItems(key) : null;
            if (items != null) {
                // Combo options are printed as "value=caption", for example "1=..." for an item
                // whose value is 1.
                combos.put(key, items.stream().map(i -> i.getValue() + "=" + caption(i.getCaption())).toList());
            }
        }
        out.put("values", values);
        out.put("hidden", hidden);
        out.put("mustInput", mustInput);
        out.put("comboItems", combos);
        // Tips accumulate over the whole session, so they include those raised by every action.
        out.put("notifications", session.getTips());
        out.put("shownForms", session.getShownForms().stream()
                .map(p -> Map.of("formId", p.getFormId(), "params", plain(p.getCustomParams()))).toList());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object action(FormSession session, JSONObject a) {
        if (a.containsKey("set")) {
            if (a.containsKey("row")) {
                // With "row", the value goes to that entry row's field instead of a header field.
                session.setValue(a.getString("set"), a.get("value"), a.getIntValue("row"));
            } else {
                session.setValue(a.getString("set"), a.get("value"));
            }
            return "set " + a.getString("set");
        } else if (a.containsKey("click")) {
            return "click " + a.getString("click") + ": " + session.click(a.getString("click"));
        } else if (a.containsKey("f7")) {
            ListShowParameter list = a.containsKey("row") ? session.openF7(a.getString("f7"), a.getIntValue("row"))
                    : session.openF7(a.getString("f7"));
            // openF7 returns null when the selection list does not open, and this is reported as
            // "cancelled".
            return Map.of("f7", a.getString("f7"), "offered", list == null ? "cancelled"
                    : session.f7Rows(list).stream().map(ScenarioRunner::plain).toList());
        } else if (a.containsKey("op")) {
            return Map.of("op", a.getString("op"), "pk", plain(session.doOperation(a.getString("op"))));
        } else if (a.containsKey("return")) {
            session.returnFromForm(a.getString("return"), a.get("data"));
            return "returned " + a.getString("return");
        }
        // option stays null when the action has none, and is passed through as null.
        JSONObject option = a.getJSONObject("option");
        List<Map<String, Object>> rows = new ArrayList<>();
        // plain maps and lists, as an import delivers them (the plug-ins read a JSONObject as an API call)
        a.getJSONArray("import").forEach(r -> rows.add((Map<String, Object>) plain(r)));
        // Each import result is reduced to its cancel flag and messages.
        return session.importRows(rows, option).stream()
                .map(r -> Map.of("cancel", r.isCancel(), "messages", r.getMessages())).toList();
    }

    /** {"report": form id, "plugin": class, "filters": [[key, value], ..], "click": row}: the query's columns and rows. */
    private Object report(JSONObject step) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(step.getString("report"));
        parameter.setAppId("ccm");
        FormSession session = FormSession.open(parameter, FormSession.plugin(step.getString("plugin")));
        // Filters are set in their listed order. This matters because setting one field can fill
        // others; in the detail report, choosing a scheme fills the dimension.
        for (Object f : step.getJSONArray("filters")) {
            JSONArray filter = (JSONArray) f;
            session.setValue(filter.getString(0), filter.get(1));
        }
        ReportList list = session.getControl("reportlistap");
        Map<String, Object> out = new LinkedHashMap<>();
        // A refused query returns only the tips, with no columns or rows.
        if (!list.query()) {
            out.put("refused", session.getTips());
            return out;
        }
        List<String> keys = new ArrayList<>();
        // columns fills keys as a side effect, in display order of the leaf columns. Those keys
        // then choose which values of each row are printed.
        out.put("columns", columns(list.getShowColumns(), keys));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            DynamicObject row = list.getReportModel().getRowData(i);
            Map<String, Object> values = new LinkedHashMap<>();
            keys.forEach(k -> values.put(k, plain(row.get(k))));
            rows.add(values);
        }
        out.put("rows", rows);
        if (step.containsKey("click")) {
            // The click index starts at zero. Each shown form is read as a BillShowParameter to
            // print its pk.
            list.hyperLinkClick(step.getIntValue("click"));
            out.put("opened", session.getShownForms().stream()
                    .map(p -> p.getFormId() + " " + ((BillShowParameter) p).getPkId()).toList());
        }
        return out;
    }

    /**
     * Recurses into groups. A group becomes "caption: [children]" and a leaf becomes "key=caption"
     * and adds its key to keys; for example, group G over leaf a gives "G: [a=A]" and keys ["a"].
     */
    private static List<String> columns(List<AbstractReportColumn> columns, List<String> keys) {
        List<String> captions = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                captions.add(caption(column.getCaption()) + ": " + columns(((ReportColumnGroup) column).getChildren(), keys));
            } else {
                keys.add(((ReportColumn) column).getFieldKey());
                captions.add(((ReportColumn) column).getFieldKey() + "=" + caption(column.getCaption()));
            }
        }
        return captions;
    }

    private static String caption(LocaleString caption) {
        // A null caption stays null instead of failing.
        return caption == null ? null : caption.getLocaleValue();
    }

    /** Base data as their number (else id), collections element by element, everything else as it is. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // An object with an fbasedataid property is an entry row pointing to base data, so it
            // is reduced to that base data's number or id.
            if (obj.getDynamicObjectType().getProperty("fbasedataid") != null) {
                return plain(obj.get("fbasedataid"));
            }
            IDataEntityProperty number = obj.getDynamicObjectType().getProperty("number");
            // Falls back to the pk when the type has no number property or the number is null.
            return number != null && obj.get("number") != null ? obj.get("number") : obj.getPkValue();
        } else if (value instanceof Collection) {
            // an ArrayList, as the platform's import delivers a row's lists
            return new ArrayList<>(((Collection<?>) value).stream().map(ScenarioRunner::plain).toList());
        } else if (value instanceof Map) {
            // Keys are kept as they are and values are flattened, in the original iteration order.
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        // Any CharSequence becomes a plain String. Numbers, booleans and other values pass through
        // unchanged.
        return value instanceof CharSequence ? value.toString() : value;
    }
}
