/*
 * One emptiness test shared by the helpers, used for values, collections and arrays alike.
 */
package kd.tmc.fbp.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空：null、空串、0、空集合、空数组为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof BigDecimal) {
            // compareTo ignores scale, so 0.00 is empty too, whereas equals would not treat it as
            // zero.
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        if (value instanceof Number) {
            // Other numbers are truncated to long first, so a Double of 0.5 counts as empty.
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        // Every other type, including Boolean false, dates and primitive arrays such as int[], is
        // never empty.
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Returns true at the first empty argument; with no arguments it returns false.
     */
    public static boolean isAnyoneEmpty(Object... values) {
        for (Object value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }
}
