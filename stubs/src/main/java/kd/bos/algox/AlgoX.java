// Stand-in for the application platform: entry of the algox engine (in memory).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Row;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return input -> {
            Field[] fields = input.getDataSet().getRowMeta().getFields();
            List<Object[]> rows = new ArrayList<>();
            for (Row r : input.getDataSet()) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = r.get(i);
                }
                rows.add(v);
            }
            return new LocalDataSetX(input.getDataSet().getRowMeta(), rows);
        };
    }
}
