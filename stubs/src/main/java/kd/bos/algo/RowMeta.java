// Stand-in for the application platform: the ordered columns of an algo data set.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** Column index by name (case-insensitive), -1 when absent. */
    public int getFieldIndex(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    public Field getField(String name, boolean throwIfMissing) {
        int i = getFieldIndex(name);
        if (i < 0) {
            if (throwIfMissing) {
                throw new IllegalArgumentException("No field " + name + " in " + this);
            }
            return null;
        }
        return fields[i];
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
