// Stand-in for the application platform: the report list control; its query runs the report form's plug-ins and the report engine.
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.expr.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private List<AbstractReportColumn> showColumns = new ArrayList<>();
    private DataSet data;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, String>> foreColors = new ArrayList<>();

    public ReportList(String key) {
        super(key);
        resetColumns();
    }

    private void resetColumns() {
        columns.clear();
        ReportColumn lineType = new ReportColumn();
        lineType.setFieldKey(ReportDataHandle.LINETYPE);
        lineType.setCaption(new LocaleString("行类型"));
        columns.add(lineType);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperListeners.clear();
    }

    /** The list's own columns (live): a linetype column, then what beforeQuery adds; kept from query to query. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The columns of the last query, as the data handle's buildShowColumn gave them. */
    public List<AbstractReportColumn> getShowColumns() {
        return showColumns;
    }

    /** The result rows of the last query (typed values, subtotal rows included). */
    public DataSet getData() {
        return data;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            public int getRowCount() {
                return rows.size();
            }

            public DynamicObject getRowData(int rowIndex) {
                return rows.get(rowIndex);
            }
        };
    }

    /** The fore color a cell style rule gave the cell, or null. */
    public String getForeColor(int rowIndex, String fieldKey) {
        return foreColors.get(rowIndex).get(fieldKey);
    }

    /** A click on a hyperlink cell of the row. */
    public void hyperLinkClick(int rowIndex) {
        ((FormView) getView()).beginAction();
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, rowIndex);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /**
     * The query button: verifyQuery and beforeQuery of the report plug-ins, the report engine with
     * the form's showkeycols / sumkeycols / showqtycols (a missing showqtycols, or one no plug-in has
     * written, reads as its default: the quantity columns shown by default), buildShowColumn, then the
     * cell style rules.
     * False when a plug-in refused the query.
     */
    public boolean query() {
        FormView view = (FormView) getView();
        view.beginAction();
        IDataModel model = view.getModel();
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                values.put(p.getName(), model.getValue(p.getName()));
            }
        }
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(values));
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) p);
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                return false;
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            p.beforeQuery(param);
        }
        String number = model.getDataEntityType().getName();
        Set<String> qty = ReportUtil.parseCombColVal(model, "showqtycols");
        if (model.getProperty("showqtycols") == null || model.getValue("showqtycols") == null) {
            ReportDataHandle.loadReportConf(number).getBigTableColConf().stream()
                    .filter(c -> "B".equals(c.getCalType()) && c.isDefShow()).forEach(c -> qty.add(c.getCol()));
        }
        ReportDataHandle engine = new ReportDataHandle(number, param, ReportUtil.parseCombColVal(model, "showkeycols"),
                ReportUtil.parseCombColVal(model, "sumkeycols"), qty);
        data = engine.query();
        showColumns = engine.buildColumns(new ArrayList<>(columns));
        List<CellStyleRule> rules = new ArrayList<>();
        for (AbstractReportFormPlugin p : plugins) {
            p.setCellStyleRules(rules);
        }
        fillRows(engine, rules);
        return true;
    }

    private void fillRows(ReportDataHandle engine, List<CellStyleRule> rules) {
        Map<String, String> refs = new HashMap<>();
        collectBaseDataRefs(showColumns, refs);
        Field[] fields = data.getRowMeta().getFields();
        DynamicObjectType type = new DynamicObjectType(getKey());
        for (Field f : fields) {
            type.addProperty(new DynamicProperty(f.getName()));
            if (!refs.containsKey(f.getName()) && engine.getRef(f.getName()) != null) {
                refs.put(f.getName(), engine.getRef(f.getName()));
            }
        }
        rows.clear();
        foreColors.clear();
        for (Row r : data) {
            DynamicObject row = new DynamicObject(type);
            Map<String, Object> raw = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                Object v = r.get(i);
                raw.put(fields[i].getName(), v);
                String ref = refs.get(fields[i].getName());
                if (ref != null && v != null && !"".equals(v) && !Long.valueOf(0).equals(v)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(v, ref);
                    v = obj == null ? v : obj;
                }
                row.set(fields[i].getName(), v);
            }
            Map<String, String> colors = new HashMap<>();
            for (CellStyleRule rule : rules) {
                if (Expression.test(rule.getCondition(), raw::get)) {
                    colors.put(rule.getFieldKey(), rule.getForeColor());
                }
            }
            rows.add(row);
            foreColors.add(colors);
        }
    }

    /** Base data entity per shown base data column (groups searched too). */
    private static void collectBaseDataRefs(List<AbstractReportColumn> cols, Map<String, String> refs) {
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                collectBaseDataRefs(((ReportColumnGroup) c).getChildren(), refs);
            } else if (c instanceof ReportColumn && ((ReportColumn) c).getRefBasedataProp() != null) {
                refs.put(((ReportColumn) c).getFieldKey(), ((ReportColumn) c).getRefBasedataProp());
            }
        }
    }

}
