// Stand-in for the application platform: the report data engine (configuration, block queries, union, grouping, transforms, columns).
package kd.bplat.scmc.report.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Expression;
import kd.bos.algox.DataSetX;
import kd.bos.algox.LocalDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * One report query: build the context from the query parameters and the form's column choices, then
 * run the data handle's hooks around the block queries.
 */
public class ReportDataHandle {
    public static final String LINETYPE = "linetype";
    private static final Map<String, ReportConf> CONFS = new ConcurrentHashMap<>();
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w.]*");

    private final ReportConf conf;
    private final IReportDataHandle handle;
    private final ReportDataCtx ctx;
    private final Set<String> userKeyCols;
    private final List<QFilter> pageFilters;

    public ReportDataHandle(String reportNumber, ReportQueryParam param, Set<String> showKeyCols,
            Set<String> sumKeyCols, Set<String> showQtyCols) {
        this.conf = loadReportConf(reportNumber);
        AbstractReportQuery query = newInstance(conf.getQueryClass());
        query.setQueryParam(param);
        this.handle = newInstance(conf.getHandleClass());
        this.userKeyCols = new LinkedHashSet<>(showKeyCols);
        this.pageFilters = query.getQueryParam().getFilter().getQFilters();
        this.ctx = new ReportDataCtx(query.getQueryParam().getCustomParam(), conf, showKeyCols, sumKeyCols, showQtyCols);
    }

    /** The configuration of a report (shared, cached): the "report" object of metadata/<number>.json. */
    public static ReportConf loadReportConf(String reportNumber) {
        return CONFS.computeIfAbsent(reportNumber, n -> {
            try (InputStream in = ReportDataHandle.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                JSONObject report = in == null ? null
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("report");
                if (report == null) {
                    throw new IllegalArgumentException("No report configuration in metadata/" + n + ".json");
                }
                return new ReportConf(report);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** Runs the data side of the query and gives the result rows. */
    public DataSet query() {
        handle.setupCtx(ctx);
        List<SrcBlockConf> blocks = conf.newBlocks();
        handle.modifyBlocks(blocks, ctx);
        Map<String, DataType> cols = new LinkedHashMap<>();
        for (BigTableColConf c : conf.getBigTableColConf()) {
            if (c.isData()) {
                cols.putIfAbsent(c.getCol(), c.getDataType());
            }
        }
        List<Map<String, Object>> srcRows = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            handle.handleBlockDataSelectCols(new LinkedHashSet<>(cols.keySet()), block, ctx);
            queryBlock(block, cols, srcRows);
        }
        List<Field> fields = new ArrayList<>();
        cols.forEach((k, t) -> fields.add(new Field(k, t)));
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> src : srcRows) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                DataType t = fields.get(i).getDataType();
                v[i] = src.containsKey(fields.get(i).getName()) ? convert(src.get(fields.get(i).getName()), t) : defaultValue(t);
            }
            rows.add(v);
        }
        DataSetX data = new LocalDataSetX(meta, rows);
        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        for (IDataXTransform t : afterUnion) {
            data = t.doTransform(data);
        }
        data = group((LocalDataSetX) data);
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        for (IDataXTransform t : afterGroup) {
            data = t.doTransform(data);
        }
        DataSet result = ((LocalDataSetX) data).toDataSet();
        List<IDataTransform> resultTrans = new ArrayList<>();
        handle.transformResult(resultTrans, ctx);
        for (IDataTransform t : resultTrans) {
            result = t.doTransform(result);
        }
        return subtotal(result);
    }

    /**
     * Queries one block with its filter and the page filters on fields of its source entity (others are left out);
     * each source row becomes a map report column -> value. New columns are added to cols.
     */
    private void queryBlock(SrcBlockConf block, Map<String, DataType> cols, List<Map<String, Object>> out) {
        Map<String, String> map = block.getRepoColFullSrcColMap();
        Set<String> paths = new LinkedHashSet<>();
        map.values().forEach(src -> paths.addAll(PATH.matcher(src).matches() ? Set.of(src) : Expression.names(src)));
        if (paths.isEmpty()) {
            paths.add("id");
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(block.getDataFs());
        MainEntityType type = EntityMetadataCache.getDataEntityType(block.getSrcEntity());
        pageFilters.stream().filter(f -> f.getProperties().stream()
                .allMatch(p -> type.getProperty(p.split("\\.")[0]) != null)).forEach(filters::add);
        DataSet ds = QueryServiceHelper.queryDataSet("report." + block.getSrcEntity(), block.getSrcEntity(),
                String.join(",", paths), filters.toArray(new QFilter[0]), null);
        RowMeta srcMeta = ds.getRowMeta();
        map.forEach((col, src) -> {
            if (!cols.containsKey(col)) {
                Field f = PATH.matcher(src).matches() ? srcMeta.getField(src, false) : null;
                cols.put(col, f == null ? DataType.of(String.class) : f.getDataType());
            }
        });
        for (Row r : ds) {
            Map<String, Object> values = new LinkedHashMap<>();
            map.forEach((col, src) -> values.put(col, PATH.matcher(src).matches() ? r.get(src) : Expression.eval(src, r::get)));
            out.add(values);
        }
    }

    /** Groups by the show key columns: quantity ("B") columns summed, other columns keep the largest value. */
    private LocalDataSetX group(LocalDataSetX data) {
        Field[] in = data.getRowMeta().getFields();
        int lt = data.getRowMeta().getFieldIndex(LINETYPE);
        Field[] fields = java.util.Arrays.copyOf(in, in.length + (lt >= 0 ? 0 : 1));
        if (lt < 0) {
            lt = in.length;
            fields[lt] = new Field(LINETYPE, DataType.of(String.class));
        }
        List<Integer> keys = new ArrayList<>();
        for (String k : ctx.getShowKeyCols()) {
            int i = data.getRowMeta().getFieldIndex(k);
            if (i >= 0) {
                keys.add(i);
            }
        }
        Set<String> qty = qtyCols();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : data.rows()) {
            List<Object> key = new ArrayList<>();
            keys.forEach(i -> key.add(r[i]));
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = java.util.Arrays.copyOf(r, fields.length);
                for (int i = 0; i < in.length; i++) {
                    if (qty.contains(in[i].getName()) && acc[i] == null) {
                        acc[i] = defaultValue(in[i].getDataType());
                    }
                }
                acc[lt] = "0";
                groups.put(key, acc);
                continue;
            }
            for (int i = 0; i < in.length; i++) {
                if (keys.contains(i)) {
                    continue;
                }
                if (qty.contains(in[i].getName())) {
                    acc[i] = add(acc[i], r[i], in[i].getDataType());
                } else if (Expression.compare(r[i], acc[i]) > 0) {
                    acc[i] = r[i];
                }
            }
        }
        return new LocalDataSetX(new RowMeta(fields), new ArrayList<>(groups.values()));
    }

    private Set<String> qtyCols() {
        Set<String> qty = new LinkedHashSet<>();
        conf.getBigTableColConf().stream().filter(c -> "B".equals(c.getCalType())).forEach(c -> qty.add(c.getCol()));
        return qty;
    }

    /**
     * With sum key columns: rows are gathered by their sum key values (in order of first
     * appearance), each gathering followed by a subtotal row (linetype "1": the sum key values and
     * the summed quantity columns), and a total row (linetype "2") ends the list.
     */
    private DataSet subtotal(DataSet data) {
        RowMeta meta = data.getRowMeta();
        List<Integer> keys = new ArrayList<>();
        ctx.getSumKeyCols().forEach(k -> {
            if (meta.getFieldIndex(k) >= 0) {
                keys.add(meta.getFieldIndex(k));
            }
        });
        int lt = meta.getFieldIndex(LINETYPE);
        if (keys.isEmpty() || lt < 0) {
            return data;
        }
        Set<String> qty = qtyCols();
        Field[] fields = meta.getFields();
        Map<List<Object>, List<Object[]>> parts = new LinkedHashMap<>();
        for (Row r : data) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            List<Object> key = new ArrayList<>();
            keys.forEach(i -> key.add(v[i]));
            parts.computeIfAbsent(key, k -> new ArrayList<>()).add(v);
        }
        List<Object[]> out = new ArrayList<>();
        Object[] total = sumRow(fields, qty, lt, "2");
        for (List<Object[]> part : parts.values()) {
            Object[] sub = sumRow(fields, qty, lt, "1");
            keys.forEach(i -> sub[i] = part.get(0)[i]);
            for (Object[] r : part) {
                out.add(r);
                for (int i = 0; i < fields.length; i++) {
                    if (qty.contains(fields[i].getName())) {
                        sub[i] = add(sub[i], r[i], fields[i].getDataType());
                        total[i] = add(total[i], r[i], fields[i].getDataType());
                    }
                }
            }
            out.add(sub);
        }
        out.add(total);
        return DataSet.of(meta, out);
    }

    private static Object[] sumRow(Field[] fields, Set<String> qty, int lt, String lineType) {
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            row[i] = qty.contains(fields[i].getName()) ? defaultValue(fields[i].getDataType()) : null;
        }
        row[lt] = lineType;
        return row;
    }

    private static Object add(Object a, Object b, DataType t) {
        if (a == null || b == null) {
            return a == null ? convert(b, t) : a;
        }
        return convert(new BigDecimal(a.toString()).add(new BigDecimal(b.toString())), t);
    }

    /** Default of a column a block does not map (as the platform fills report rows). */
    public static Object defaultValue(DataType t) {
        switch (t.getName()) {
            case "Long":
                return 0L;
            case "BigDecimal":
                return BigDecimal.ZERO;
            case "Integer":
                return 0;
            case "String":
                return "";
            default:
                return null;
        }
    }

    /** A value in the column's Java type. */
    public static Object convert(Object v, DataType t) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || t.getJavaType().isInstance(v)) {
            return v;
        }
        switch (t.getName()) {
            case "Long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case "Integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case "BigDecimal":
                return new BigDecimal(v.toString().trim());
            case "String":
                return v.toString();
            case "Boolean":
                return Expression.truth(v);
            default:
                return v;
        }
    }

    /**
     * The columns to show: the list's columns, then each configured column not yet present that
     * the user picked (key columns in showkeycols, quantity columns in showqtycols) or that is
     * always shown; the data handle's buildShowColumn has the last word.
     */
    public List<AbstractReportColumn> buildColumns(List<AbstractReportColumn> listColumns) {
        List<AbstractReportColumn> cols = new ArrayList<>(listColumns);
        Set<String> present = new LinkedHashSet<>();
        cols.forEach(c -> present.add(c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : null));
        for (BigTableColConf c : conf.getBigTableColConf()) {
            boolean shown = c.isShow() || ("B".equals(c.getCalType()) ? ctx.getShowQtyCols() : userKeyCols).contains(c.getCol());
            if (shown && present.add(c.getCol())) {
                ReportColumn col = c.getRef() != null ? ReportColumn.createBaseDataColumn(c.getCol(), c.getRef()) : new ReportColumn();
                col.setFieldKey(c.getCol());
                col.setCaption(new LocaleString(c.getColName()));
                if (c.getRef() == null) {
                    String t = c.getDataType().getName();
                    col.setFieldType(t.equals("BigDecimal") ? "decimal" : t.equals("Date") ? "date"
                            : t.equals("Long") || t.equals("Integer") ? "integer" : t.equals("Boolean") ? "checkbox" : "text");
                }
                cols.add(col);
            }
        }
        return handle.buildShowColumn(cols, ctx);
    }

    /** The base data entity of a configured column, or null. */
    public String getRef(String col) {
        return conf.getBigTableColConf().stream().filter(c -> c.getCol().equals(col) && c.getRef() != null)
                .map(BigTableColConf::getRef).findFirst().orElse(null);
    }
}
