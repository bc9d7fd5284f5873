// Stand-in for the application platform: one row of an algo data set, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String name);

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    default Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    default BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default Date getDate(String name) {
        return (Date) get(name);
    }
}
