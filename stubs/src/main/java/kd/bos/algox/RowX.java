// Stand-in for the application platform: one row of an algox data set, read and written by column index.
package kd.bos.algox;

import java.util.Arrays;

public class RowX {
    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    public RowX(Object[] values) {
        this.values = values.clone();
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
