// Stand-in for the application platform: one configured report column ("columns" item of the report configuration).
package kd.bplat.scmc.report.conf;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataType;

public class BigTableColConf {
    private final String col;
    private String colName;
    private final String calType;
    private final boolean defShow;
    private final boolean show;
    private final boolean data;
    private final String ref;
    private final DataType type;

    public BigTableColConf(Map<String, Object> json) {
        this.col = (String) json.get("col");
        this.colName = json.get("name") == null ? col : (String) json.get("name");
        this.calType = json.get("calType") == null ? "A" : (String) json.get("calType");
        this.defShow = Boolean.TRUE.equals(json.get("defShow"));
        this.show = Boolean.TRUE.equals(json.get("show"));
        this.data = !Boolean.FALSE.equals(json.get("data"));
        this.ref = (String) json.get("ref");
        String t = (String) json.get("type");
        this.type = DataType.of(t == null ? (ref == null ? String.class : Long.class) : javaType(t));
    }

    private static Class<?> javaType(String name) {
        switch (name) {
            case "Long":
                return Long.class;
            case "BigDecimal":
                return BigDecimal.class;
            case "Integer":
                return Integer.class;
            case "Date":
                return Date.class;
            case "Boolean":
                return Boolean.class;
            case "String":
                return String.class;
            default:
                throw new IllegalArgumentException("Unknown column type " + name);
        }
    }

    public String getCol() {
        return col;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    /** "B" marks a quantity column (summed by the grouping). */
    public String getCalType() {
        return calType;
    }

    public boolean isDefShow() {
        return defShow;
    }

    /** Always displayed, whatever the combo selections. */
    public boolean isShow() {
        return show;
    }

    /** False for a display-only column that a transform produces. */
    public boolean isData() {
        return data;
    }

    public String getRef() {
        return ref;
    }

    public DataType getDataType() {
        return type;
    }
}
