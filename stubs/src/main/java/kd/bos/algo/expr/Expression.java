// Stand-in for the application platform: the expression evaluator for conditions, formulas and data set expressions.
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Grammar: numbers, 'strings', "strings", true/false/null, identifiers with dots (looked up through
 * vars), + - * / %, = == != <> < <= > >=, and/or/not (&& || !), x [not] in (a, b), is [not] null,
 * parentheses, case when c then v ... [else v] end. Numbers compare by value, dates as dates; a
 * number against a numeric string compares as numbers. Arithmetic takes a null operand as zero.
 */
public final class Expression {
    private interface Node {
        Object eval(Function<String, Object> vars);
    }

    private static final Map<String, Node> CACHE = new ConcurrentHashMap<>();
    private static final Node TRUE = v -> Boolean.TRUE;

    private Expression() {
    }

    public static Object eval(String expr, Function<String, Object> vars) {
        return compile(expr).eval(vars);
    }

    /** True when the expression holds; a null or empty expression holds. */
    public static boolean test(String expr, Function<String, Object> vars) {
        return truth(compile(expr).eval(vars));
    }

    /** The identifiers the expression reads, in order of first use. */
    public static Set<String> names(String expr) {
        Set<String> names = new LinkedHashSet<>();
        if (expr != null && !expr.isBlank()) {
            new Parser(expr, names).parse();
        }
        return names;
    }

    private static Node compile(String expr) {
        if (expr == null || expr.isBlank()) {
            return TRUE;
        }
        return CACHE.computeIfAbsent(expr, e -> new Parser(e, null).parse());
    }

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        if (v instanceof String) {
            return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        }
        return v != null;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** Total order used by comparisons and sorting: nulls first, numbers by value, dates as dates, else as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        if (a == null && b == null) {
            return null;
        }
        BigDecimal x = a == null ? BigDecimal.ZERO : num(a);
        BigDecimal y = b == null ? BigDecimal.ZERO : num(b);
        if (x == null || y == null) {
            throw new IllegalArgumentException("Not a number: " + (x == null ? a : b));
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '/':
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            default:
                return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    private static final class Parser {
        private final String src;
        private final Set<String> names;
        private final List<String> toks = new ArrayList<>();
        private int pos;

        Parser(String src, Set<String> names) {
            this.src = src;
            this.names = names;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) {
                            throw error("unclosed string");
                        }
                        char d = src.charAt(j);
                        if (d == c) {
                            if (j + 1 < n && src.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    toks.add("'" + sb);
                    i = j + 1;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    int j = i;
                    while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add("#" + src.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || "_.$".indexOf(src.charAt(j)) >= 0)) {
                        j++;
                    }
                    toks.add(src.substring(i, j));
                    i = j;
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (List.of("<=", ">=", "<>", "!=", "==", "&&", "||").contains(two)) {
                        toks.add(two);
                        i += 2;
                    } else if ("=<>+-*/%(),!".indexOf(c) >= 0) {
                        toks.add(String.valueOf(c));
                        i++;
                    } else {
                        throw error("unexpected '" + c + "'");
                    }
                }
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Expression error (" + msg + "): " + src);
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        private boolean kw(String k) {
            return peek().equalsIgnoreCase(k);
        }

        private boolean accept(String k) {
            if (kw(k)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String k) {
            if (!accept(k)) {
                throw error("expected " + k + " at '" + peek() + "'");
            }
        }

        Node parse() {
            Node n = or();
            if (pos < toks.size()) {
                throw error("unexpected '" + peek() + "'");
            }
            return n;
        }

        private Node or() {
            Node l = and();
            while (accept("or") || accept("||")) {
                Node a = l;
                Node b = and();
                l = v -> truth(a.eval(v)) || truth(b.eval(v));
            }
            return l;
        }

        private Node and() {
            Node l = not();
            while (accept("and") || accept("&&")) {
                Node a = l;
                Node b = not();
                l = v -> truth(a.eval(v)) && truth(b.eval(v));
            }
            return l;
        }

        private Node not() {
            if (accept("not") || accept("!")) {
                Node a = not();
                return v -> !truth(a.eval(v));
            }
            return cmp();
        }

        private Node cmp() {
            Node l = add();
            String op = peek();
            if (List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
                pos++;
                Node r = add();
                switch (op) {
                    case "=":
                    case "==":
                        return v -> eq(l.eval(v), r.eval(v));
                    case "!=":
                    case "<>":
                        return v -> !eq(l.eval(v), r.eval(v));
                    default:
                        return v -> {
                            Object a = l.eval(v);
                            Object b = r.eval(v);
                            if (a == null || b == null) {
                                return false;
                            }
                            int c = compare(a, b);
                            return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
                        };
                }
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return v -> (l.eval(v) == null) != neg;
            }
            boolean neg = false;
            if (kw("not") && pos + 1 < toks.size() && toks.get(pos + 1).equalsIgnoreCase("in")) {
                pos++;
                neg = true;
            }
            if (accept("in")) {
                expect("(");
                List<Node> items = new ArrayList<>();
                if (!kw(")")) {
                    do {
                        items.add(or());
                    } while (accept(","));
                }
                expect(")");
                boolean negate = neg;
                return v -> {
                    Object x = l.eval(v);
                    boolean found = false;
                    for (Node item : items) {
                        Object y = item.eval(v);
                        if (y instanceof Collection) {
                            for (Object z : (Collection<?>) y) {
                                found |= eq(x, z);
                            }
                        } else {
                            found |= eq(x, y);
                        }
                    }
                    return found != negate;
                };
            }
            return l;
        }

        private Node add() {
            Node l = mul();
            while (kw("+") || kw("-")) {
                char op = toks.get(pos++).charAt(0);
                Node a = l;
                Node b = mul();
                l = v -> arith(op, a.eval(v), b.eval(v));
            }
            return l;
        }

        private Node mul() {
            Node l = unary();
            while (kw("*") || kw("/") || kw("%")) {
                char op = toks.get(pos++).charAt(0);
                Node a = l;
                Node b = unary();
                l = v -> arith(op, a.eval(v), b.eval(v));
            }
            return l;
        }

        private Node unary() {
            if (accept("-")) {
                Node a = unary();
                return v -> {
                    Object x = a.eval(v);
                    return x == null ? null : num(x).negate();
                };
            }
            return primary();
        }

        private Node primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw error("unexpected end");
            }
            pos++;
            if (t.startsWith("'")) {
                String s = t.substring(1);
                return v -> s;
            }
            if (t.startsWith("#")) {
                String s = t.substring(1);
                Object n = s.contains(".") ? new BigDecimal(s)
                        : s.length() < 10 ? (Object) Integer.valueOf(s) : new BigDecimal(s);
                return v -> n;
            }
            if (t.equals("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                Boolean b = Boolean.valueOf(t.toLowerCase());
                return v -> b;
            }
            if (t.equalsIgnoreCase("null")) {
                return v -> null;
            }
            if (t.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$') {
                if (names != null) {
                    names.add(t);
                }
                return v -> v.apply(t);
            }
            throw error("unexpected '" + t + "'");
        }

        private Node caseWhen() {
            List<Node[]> arms = new ArrayList<>();
            while (accept("when")) {
                Node c = or();
                expect("then");
                arms.add(new Node[] {c, or()});
            }
            if (arms.isEmpty()) {
                throw error("case without when");
            }
            Node other = accept("else") ? or() : v -> null;
            expect("end");
            return v -> {
                for (Node[] arm : arms) {
                    if (truth(arm[0].eval(v))) {
                        return arm[1].eval(v);
                    }
                }
                return other.eval(v);
            };
        }
    }
}
