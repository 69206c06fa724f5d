// Stand-in for the host platform's API: a form opened from its metadata, its plug-ins, and what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A form is opened with open(parameter): a FormShowParameter opens metadata/<formId>.json new, a
 * BillShowParameter with a pk loads that stored bill, a ListShowParameter lists the stored rows of
 * its billFormId in the control "billlistap" (its plug-ins are the entity's "listPlugins"). The
 * plug-ins of the metadata are created and get initialize, registerListener, afterCreateNewData
 * (new) or afterLoadData (pk; the stored bill is in the model from the start), beforeBindData and
 * afterBindData. Controls: each field (combo,
 * reference, entry or plain field control) and each entry of the metadata's "controls" ("Button",
 * "TreeView", "Tab" or "Tab:firstPage", "BillList:billFormId", "EntryGrid", anything else a plain
 * control). Operations run through the operation service (save stores the bill). showForm opens a
 * form whose metadata ships as a child (getChildViews); close reports the returned data to the
 * opener's close callback. The user's actions and what the view keeps are the stand-in extras
 * below and on the controls (CONTRACT.md "User actions").
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType type;
    private final AbstractFormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> childViews = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = EntityMetadataCache.getDataEntityType(entityOf(parameter));
        Consumer<PropertyChangedArgs> onChange = e -> plugins.forEach(p -> p.propertyChanged(e));
        this.model = new AbstractFormDataModel(type, onChange) {
        };
    }

    private static String entityOf(FormShowParameter p) {
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    /** Stand-in extra: the host opens a form (see the class comment). */
    public static FormView open(FormShowParameter parameter) {
        return new FormView(parameter, null).start();
    }

    @SuppressWarnings("unchecked")
    private FormView start() {
        boolean list = parameter instanceof ListShowParameter;
        // A stored bill is in the model from the start (its pk is known when the form opens).
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, type.getName());
            if (bill == null) {
                throw new KDBizException("Bill " + pk + " of " + type.getName() + " does not exist.");
            }
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            model.load(bill);
        }
        type.getControls().forEach((key, kind) -> controls.put(key, newControl(key, kind)));
        Object classes = type.getFormAttrs().get(list ? "listPlugins" : "plugins");
        for (String cls : classes == null ? new ArrayList<String>() : (List<String>) classes) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Plug-in " + cls + " cannot be created: " + e);
            }
        }
        if (list) {
            ListShowParameter lp = (ListShowParameter) parameter;
            if ("bos_listf7".equals(lp.getFormId())) {
                // A picker offers only enabled, audited rows where the entity has those fields.
                if (type.getProperties().containsKey("enable")) {
                    lp.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", true));
                }
                if (type.getProperties().containsKey("status")) {
                    lp.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
                }
            }
            BillList billList = new BillList("billlistap", this, lp.getBillFormId(), lp.getListFilterParameter());
            controls.put("billlistap", billList);
            plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> billList.addSetFilterListener(((AbstractListPlugin) p)::setFilter));
        }
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (pk != null) {
            plugins.forEach(p -> p.afterLoadData(e));
        } else if (!list) {
            // The new data's values are set in init mode, without propertyChanged.
            model.beginInit();
            plugins.forEach(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        return this;
    }

    private Control newControl(String key, String kind) {
        String[] k = kind.split(":", 2);
        switch (k[0]) {
            case "TreeView":
                return new TreeView(key, this);
            case "Tab":
                return new Tab(key, this, k.length > 1 ? k[1] : null);
            case "BillList":
                return new BillList(key, this, k.length > 1 ? k[1] : null, null);
            case "EntryGrid":
                return new EntryGrid(key, this);
            default:
                return new Control(key, this);
        }
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        IDataEntityProperty prop = model.getProperty(key);
        if (control == null && prop != null) {
            control = prop instanceof EntryProp ? new EntryGrid(key, this)
                    : prop instanceof BasedataProp ? new BasedataEdit(key, this)
                    : prop instanceof ComboProp ? new ComboEdit(key, this) : new FieldEdit(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        String entity = entityOf(p);
        if (entity != null && EntityMetadataCache.exists(entity)) {
            p.setParentFormId(getFormId());
            childViews.add(new FormView(p, this).start());
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(message);
        pendingConfirm = listener;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** Stand-in extra: the user runs an operation (a toolbar button). */
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * beforeDoOperation may cancel (then null comes back); otherwise the operation runs on the
     * list's selected rows or on the form's bill, and afterDoOperation gets the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result;
        if (parameter instanceof ListShowParameter) {
            BillList list = getControl("billlistap");
            result = OperationServiceHelper.executeOperate(operateKey, type.getName(),
                    list.getSelectedRows().getPrimaryKeyValues(), operate.getOption());
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, type.getName(),
                    new DynamicObject[]{model.getDataEntity()}, operate.getOption());
            if ("save".equals(operateKey) && result.isSuccess()) {
                model.setDataChanged(false);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** Stand-in extra: the user edits a field (its row becomes current); beforeFieldPostBack may cancel, else the value is set. */
    public boolean postBack(String key, Object value, int row) {
        model.focusRow(key, row);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), value, row);
        plugins.forEach(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
        }
        return !e.isCancel();
    }

    /** Stand-in extra: the user deletes entry rows; beforeDeleteRow may cancel. */
    public boolean deleteEntryRows(String entryKey, int... rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(this, (EntryProp) model.getProperty(entryKey), rows);
        plugins.forEach(p -> p.beforeDeleteRow(e));
        if (!e.isCancel()) {
            model.deleteEntryRows(entryKey, rows);
        }
        return !e.isCancel();
    }

    /** Stand-in extra: the user answers the last confirm shown. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** Stand-in extra: notifications shown, as "tip: ...", "error: ..." or "success: ...". */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Stand-in extra: the messages of the confirms shown. */
    public List<String> getConfirms() {
        return confirms;
    }

    /** Stand-in extra: the field tips shown. */
    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    /** Stand-in extra: whether a field or control is shown (true unless hidden). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Stand-in extra: whether a field or control is enabled (true unless disabled). */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Stand-in extra: whether an entry field is enabled in a row. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    /** Stand-in extra: every parameter passed to showForm, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Stand-in extra: the forms opened as children (those whose metadata ships), in order. */
    public List<FormView> getChildViews() {
        return childViews;
    }

    /** Stand-in extra: the data passed to returnDataToParent. */
    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stand-in extra: the urls passed to download. */
    public List<String> getDownloads() {
        return downloads;
    }
}
