// Stand-in for the host platform's API: column values for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** Adds a column, optionally with its values for the first rows. */
    public void addField(String field, Object... values) {
        columns.put(field, new ArrayList<>(Arrays.asList(values)));
    }

    /** Adds a row: one value per column, in the order the columns were added. */
    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> column : columns.values()) {
            column.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }

    public int getCount() {
        return columns.values().stream().mapToInt(List::size).max().orElse(0);
    }
}
