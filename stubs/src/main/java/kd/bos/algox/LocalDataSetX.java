// Stand-in for the application platform: the in-memory implementation of DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Expression;

/**
 * Keeps every row in memory and carries out each operation at once, each returning a new
 * LocalDataSetX; the JobSession stub notes that its data sets need no commit, so nothing here
 * waits for a job to run.
 */
public class LocalDataSetX implements DataSetX {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public LocalDataSetX(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows (values in meta order). */
    public List<Object[]> rows() {
        return rows;
    }

    public DataSet toDataSet() {
        return DataSet.of(meta, rows);
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction f) {
        List<RowX> in = new ArrayList<>(rows.size());
        rows.forEach(r -> in.add(new RowX(r)));
        List<Object[]> out = new ArrayList<>();
        f.reduce(in, row -> out.add(row.values()));
        return new LocalDataSetX(f.getResultRowMeta(), out);
    }

    @Override
    public DataSetX orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            if (i < 0) {
                throw new IllegalArgumentException("No field " + parts[0] + " in " + meta);
            }
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Expression.compare(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(cmp);
        return new LocalDataSetX(meta, sorted);
    }

    @Override
    public DataSetX union(DataSetX other) {
        LocalDataSetX o = (LocalDataSetX) other;
        Field[] fields = meta.getFields();
        int[] map = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            map[i] = o.meta.getFieldIndex(fields[i].getName());
        }
        List<Object[]> all = new ArrayList<>(rows);
        for (Object[] r : o.rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = map[i] < 0 ? null : r[map[i]];
            }
            all.add(v);
        }
        return new LocalDataSetX(meta, all);
    }
}
