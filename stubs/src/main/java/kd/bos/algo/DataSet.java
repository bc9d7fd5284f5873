// Stand-in for the application platform: an in-memory, iterable algo data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.expr.Expression;

public interface DataSet extends Iterable<Row> {
    RowMeta getRowMeta();

    /** Drops rows equal to an earlier row over all columns. */
    DataSet distinct();

    /** Adds a column whose value is the expression evaluated on each row. */
    DataSet addField(String expr, String alias);

    /** Keeps the rows for which the expression is true. */
    DataSet filter(String expr);

    static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new ListDataSet(meta, rows);
    }
}

final class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Each call starts a fresh pass over the held rows in this stub, so the same data set can be
     * read any number of times, unlike the platform's data set, which is a stream that can be read
     * through only once.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new ArrayRow(meta, it.next());
            }
        };
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows) {
            seen.add(Arrays.asList(r));
        }
        List<Object[]> out = new ArrayList<>();
        seen.forEach(l -> out.add(l.toArray()));
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        List<Object[]> out = new ArrayList<>();
        Class<?> type = null;
        for (Object[] r : rows) {
            Row row = new ArrayRow(meta, r);
            Object v = Expression.eval(expr, row::get);
            if (type == null && v != null) {
                type = v.getClass();
            }
            Object[] n = Arrays.copyOf(r, r.length + 1);
            n[r.length] = v;
            out.add(n);
        }
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + 1);
        fields[fields.length - 1] = new Field(alias, DataType.of(type == null ? Object.class : type));
        return new ListDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet filter(String expr) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expression.test(expr, new ArrayRow(meta, r)::get)) {
                out.add(r);
            }
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        rows.forEach(r -> sb.append('\n').append(Arrays.toString(r)));
        return sb.toString();
    }
}

final class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + name + " in " + meta);
        }
        return values[i];
    }
}
