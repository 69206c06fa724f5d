// Stand-in for the host platform's API: a reference field's picker; pick and viewDetail are the user's actions.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /**
     * Stand-in extra: the user opens the picker on a row (any row for a header field). The
     * listeners may set filters or cancel; the picker list then opens as a child form and its rows
     * are returned, or null when cancelled.
     */
    public List<DynamicObject> pick(int row) {
        FormView view = (FormView) getView();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        IDataEntityProperty prop = model.getProperty(getKey());
        model.focusRow(getKey(), row);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(((BasedataProp) prop).getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, parameter);
        for (BeforeF7SelectListener l : selectListeners) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        view.showForm(parameter);
        BillList list = view.getChildViews().get(view.getChildViews().size() - 1).getControl("billlistap");
        return list.getListRows();
    }

    /** Stand-in extra: the user opens the detail of the value in a row. */
    public void viewDetail(int row) {
        DynamicObject value = (DynamicObject) getView().getModel().getValue(getKey(), row);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, value == null ? null : value.getPkValue());
        viewDetailListeners.forEach(l -> l.beforeF7ViewDetail(e));
    }
}
