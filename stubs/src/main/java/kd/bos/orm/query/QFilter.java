// Stand-in for the application platform: a query condition, evaluated in memory against stored objects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;

public class QFilter {
    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|<=|>=|<|>)\\s*(.+?)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    /** property is a field path ("scheme.checktype.number") or a number literal ("1"). */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A condition "property op value", value a literal ('text', number) or ? taken from params. */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter " + expr);
        }
        String rhs = m.group(3);
        Object v = "?".equals(rhs) ? params[0]
                : rhs.startsWith("'") ? rhs.substring(1, rhs.length() - 1) : new BigDecimal(rhs);
        return new QFilter(m.group(1), m.group(2), v);
    }

    /** Adds a condition that must also hold; returns this filter. */
    public QFilter and(QFilter f) {
        nests.add(new Object[] {"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds an alternative condition; returns this filter. */
    public QFilter or(QFilter f) {
        nests.add(new Object[] {"or", f});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path in this filter and the nested ones. */
    public List<String> getProperties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).getProperties());
        }
        return list;
    }

    /** Evaluates on obj; bound gives the current row of an entry (flattened queries). Nests apply left to right. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean r = testSelf(obj, bound);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(obj, bound);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    /** True when every non-null filter holds. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        List<Object> lhs = property.matches("-?\\d+(\\.\\d+)?")
                ? Collections.singletonList(new BigDecimal(property)) : DataStore.values(obj, property, bound);
        for (Object v : lhs) {
            if (holds(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "<":
                return v != null && value != null && compare(v, value) < 0;
            case "<=":
                return v != null && value != null && compare(v, value) <= 0;
            case ">":
                return v != null && value != null && compare(v, value) > 0;
            case ">=":
                return v != null && value != null && compare(v, value) >= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
    }

    private boolean in(Object v) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (same(v, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Numbers by value, dates as dates, booleans as "1"/"0", else as text. */
    static int compare(Object a, Object b) {
        a = DataStore.normId(a);
        b = DataStore.normId(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a).compareTo(bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return ((Date) new DateTimeProp().convert(a)).compareTo((Date) new DateTimeProp().convert(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static String bool(Object o) {
        String s = o.toString();
        return "true".equalsIgnoreCase(s) ? "1" : "false".equalsIgnoreCase(s) ? "0" : s;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
