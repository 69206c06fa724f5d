// Stand-in for the host platform's API: a filter, evaluated against objects of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * and/or change this filter and return it; they group left to right. A path goes through
 * references, entries and multi-reference rows (true when any row matches); a reference at the
 * end of a path compares its id.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    // Only constant comparisons such as "1=2" are understood.
    public static QFilter of(String expr, Object... params) {
        // The params are ignored in this stub. The platform's QFilter.of parses fuller expressions
        // and fills their ? placeholders from params.
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\w+)\\s*").matcher(expr);
        if (!m.matches()) {
            throw new KDBizException("Unsupported filter expression: " + expr);
        }
        return new QFilter(null, "const", m.group(1).equals(m.group(2)));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    // Stand-in extra: whether the object passes this filter (with its and/or parts).
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    // Stand-in extra: whether the object passes all filters (null passes).
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(obj)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        if ("const".equals(cp)) {
            return (Boolean) value;
        }
        for (Object v : values(obj, property)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    // The values a path reaches: one per entry or multi-reference row passed on the way.
    static List<Object> values(Object current, String path) {
        if (current instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) current) {
                all.addAll(values(row, path));
            }
            return all;
        }
        if (path == null) {
            return Collections.singletonList(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        }
        if (!(current instanceof DynamicObject)) {
            return current == null ? Collections.singletonList(null) : Collections.emptyList();
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.containsProperty(path)) {
            return values(obj.get(path), null);
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (!obj.containsProperty(head)) {
            return Collections.singletonList(null);
        }
        return values(obj.get(head), dot < 0 ? null : path.substring(dot + 1));
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return inList(v);
            case "not in":
                return !inList(v);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && String.valueOf(v).matches(regex);
            default:
                throw new KDBizException("Unsupported filter operator: " + cp);
        }
    }

    private boolean inList(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    // Numbers compare by value, dates by time, anything else by its text; null equals only null.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("const".equals(cp) ? String.valueOf(value) : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
