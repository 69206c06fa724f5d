// Stand-in for the host platform's API: a list of stored bills; select and hyperLinkClick are the user's actions.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private final String billFormId;
    private final ListFilterParameter showFilter;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();
    private Object focusRowPkId;

    /** showFilter: the filters the list was opened with, or null for a list embedded in a form. */
    public BillList(String key, IFormView view, String billFormId, ListFilterParameter showFilter) {
        super(key, view);
        this.billFormId = billFormId;
        this.showFilter = showFilter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void refresh() {
        getListRows();
    }

    public void refreshData() {
        getListRows();
    }

    /**
     * Stand-in extra: the rows the list shows. Gathers its filters, lets the set-filter listeners
     * change them, then loads the stored rows that pass them all.
     */
    public List<DynamicObject> getListRows() {
        List<QFilter> filters = new ArrayList<>();
        if (showFilter != null) {
            filters.addAll(showFilter.all());
        }
        filters.addAll(filterParameter.all());
        filters.addAll(queryFilterParameter.all());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        filterListeners.forEach(l -> l.setFilter(e));
        return Arrays.asList(BusinessDataServiceHelper.load(billFormId, "id", filters.toArray(new QFilter[0])));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** Stand-in extra: the user selects rows by pk; the first becomes the focused row. */
    public void select(Object... pks) {
        selected = new ArrayList<>(Arrays.asList(pks));
        focusRowPkId = pks.length > 0 ? pks[0] : null;
    }

    /** Stand-in extra: the user clicks the hyperlink of a field in a listed row, which focuses it. */
    public void hyperLinkClick(String fieldName, int row) {
        focusRowPkId = getListRows().get(row).getPkValue();
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        hyperListeners.forEach(l -> l.hyperLinkClick(e));
    }
}
