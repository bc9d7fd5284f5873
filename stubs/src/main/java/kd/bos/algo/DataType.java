// Stand-in for the application platform: the data type of an algo field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {
    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    /** The type for a Java class; names: Long, BigDecimal, Integer, String, Date, Boolean, else the simple name. */
    public static DataType of(Class<?> javaType) {
        if (javaType == null) {
            return new DataType("Object", Object.class);
        }
        if (Date.class.isAssignableFrom(javaType)) {
            return new DataType("Date", javaType);
        }
        if (javaType == long.class || javaType == int.class || javaType == boolean.class) {
            javaType = javaType == long.class ? Long.class : javaType == int.class ? Integer.class : Boolean.class;
        }
        if (javaType != BigDecimal.class && BigDecimal.class.isAssignableFrom(javaType)) {
            javaType = BigDecimal.class;
        }
        return new DataType(javaType.getSimpleName(), javaType);
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name;
    }
}
