// Stand-in for the platform's query filter, evaluated in memory against the stand-in's store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Paths;
import kd.bos.host.Query;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.copy().and(b);
    }

    public static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.copy().or(b);
    }

    private QFilter copy() {
        QFilter q = new QFilter(property, cp, value);
        q.nests.addAll(nests);
        return q;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the value compared with (as the platform lets a list plugin do on a given filter). */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** Whether the object (with the current entry rows in ctx) passes this filter; and/or are read left to right. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> ctx) {
        boolean result = testSelf(obj, ctx);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, ctx);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Whether the object passes all filters; each entry they reach is joined once, so one row meets them all. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> ctx) {
        if (filters == null) {
            return true;
        }
        List<String> entries = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                f.entries(obj.getDynamicObjectType(), entries);
            }
        }
        for (Map<String, DynamicObject> rows : Query.contexts(obj, entries, ctx == null ? new HashMap<>() : ctx)) {
            if (Arrays.stream(filters).allMatch(f -> f == null || f.test(obj, rows))) {
                return true;
            }
        }
        return false;
    }

    /** The entries the paths of this filter and its nested ones run through. */
    private void entries(DynamicObjectType type, List<String> out) {
        String entry = Query.entryPath(type, property);
        if (entry != null && !out.contains(entry)) {
            out.add(entry);
        }
        nests.forEach(n -> ((QFilter) n[1]).entries(type, out));
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> ctx) {
        if ("1".equals(property)) {
            return compare(1, value) == 0 == "=".equals(cp);
        }
        List<Object> values = Paths.values(obj, property, ctx);
        if (values.isEmpty()) {
            values.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || QCP.is_notnull.equals(cp);
        for (Object v : values) {
            boolean hit = testValue(v);
            if (negative && !hit) {
                return false;
            }
            if (!negative && hit) {
                return true;
            }
        }
        return negative;
    }

    private boolean testValue(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            default:
                throw new IllegalArgumentException("Unknown comparison " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    private boolean inValues(Object v) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value != null && value.getClass().isArray() ? Arrays.asList(toObjects(value)) : Arrays.asList(value);
        for (Object each : list) {
            if (compare(v, each) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object[] toObjects(Object array) {
        int n = java.lang.reflect.Array.getLength(array);
        Object[] out = new Object[n];
        for (int i = 0; i < n; i++) {
            out[i] = java.lang.reflect.Array.get(array, i);
        }
        return out;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        String pattern = String.valueOf(value);
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return String.valueOf(v).matches(regex.toString());
    }

    /** Compares two values of the store: numbers by value, booleans with "1"/"0", dates by time, else as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            boolean emptyOther = "".equals(other) || (other instanceof Number && ((Number) other).doubleValue() == 0);
            return emptyOther ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(kd.bos.dataentity.entity.Convert.toBoolean(a), kd.bos.dataentity.entity.Convert.toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
