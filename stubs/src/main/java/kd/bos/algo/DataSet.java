// Stand-in for the host platform's API: the rows a query returned.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;
    private Iterator<Map<String, Object>> cursor;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    // The next row not yet read with next().
    public Row next() {
        if (cursor == null) {
            cursor = rows.iterator();
        }
        return new Row(cursor.next());
    }

    // The rows are held in memory: there is no cursor or connection to release.
    public void close() {
    }

    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(it.next());
            }
        };
    }
}
