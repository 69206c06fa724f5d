// Stand-in for the host platform's API: the filters of a list (one filter plus a mutable list of more).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter and the list, nulls left out. */
    List<QFilter> all() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        qFilters.stream().filter(f -> f != null).forEach(all::add);
        return all;
    }
}
