// Stand-in for the host platform's API: one row of a DataSet (columns by name, any case).
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : ((Number) v).longValue();
    }

    public Date getDate(String column) {
        Object v = get(column);
        return v == null ? null : new Date(((Date) v).getTime());
    }
}
