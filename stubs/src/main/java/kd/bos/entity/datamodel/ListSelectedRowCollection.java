// Stand-in for the host platform's API: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection {
    private final List<Object> primaryKeys;

    public ListSelectedRowCollection(List<Object> primaryKeys) {
        this.primaryKeys = new ArrayList<>(primaryKeys);
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeys.toArray();
    }
}
