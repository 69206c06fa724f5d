/*
 * Form input helpers over a data model and its view. They set values without firing change events,
 * fill entry rows from maps, toggle required-field marks, and check required values, naming the
 * missing ones in a notification.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 界面录入：不触发值更新事件的赋值、分录批量填充、必录设置与校验
 */
public class TmcViewInputHelper {

    /**
     * 给分录行赋值，不触发值更新事件，并刷新界面
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int rowIndex) {
        ((AbstractFormDataModel) model).beginInit();
        // The cast requires an AbstractFormDataModel, and any other IDataModel throws
        // ClassCastException.
        model.setValue(key, value, rowIndex);
        ((AbstractFormDataModel) model).endInit();
        // No change event fires, so this cell is refreshed on screen explicitly; without the
        // refresh the view keeps showing the old value.
        view.updateView(key, rowIndex);
    }

    /**
     * 给单据头字段赋值，不触发值更新事件，并刷新界面
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        ((AbstractFormDataModel) model).beginInit();
        model.setValue(key, value);
        ((AbstractFormDataModel) model).endInit();
        view.updateView(key);
    }

    /**
     * 每个 map（字段标识 -> 值）新增一行；deleteOld 为 true 时先清空分录
     */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows, boolean deleteOld) {
        if (deleteOld) {
            // Deleting first replaces the rows; with false, the new rows are appended after the
            // existing ones.
            model.deleteEntryData(entryKey);
        }
        for (Map<String, Object> row : rows) {
            // Each map adds exactly one row and an empty list adds none. Unlike
            // setValWithoutPropChgEvt, these setValue calls run outside beginInit, so change
            // events fire for each field.
            int rowIndex = model.createNewEntryRow(entryKey);
            row.forEach((key, value) -> model.setValue(key, value, rowIndex));
        }
    }

    /**
     * 以这些行替换分录原有的行
     */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /**
     * Only FieldEdit controls get the flag, and unknown keys or other controls are ignored; this
     * only marks the view, and checkMustInput does the actual check.
     */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    /**
     * 字段都有值时返回 true；否则提示未录入的字段（isError 为 true 时以错误提示），返回 false。
     * 界面没有的字段（标识为空）不校验。
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isError, String[] keys) {
        List<String> captions = new ArrayList<>(keys.length);
        for (String key : keys) {
            // Null keys and keys without a model property are skipped. Values are judged by
            // EmptyUtil, so a zero amount counts as missing just like null or an empty string.
            IDataEntityProperty prop = key == null ? null : model.getProperty(key);
            if (prop != null && EmptyUtil.isEmpty(model.getValue(key))) {
                // The key stands in as the caption when the property has no display name.
                captions.add(prop.getDisplayName() == null ? key : prop.getDisplayName().getLocaleValue());
            }
        }
        if (captions.isEmpty()) {
            return true;
        }
        // The captions are joined so that each sits in its own quotes; for example, Amount and
        // Currency become “Amount”、“Currency” inside the message.
        String message = String.format(ResManager.loadKDString("请录入“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common"),
                String.join("”、“", captions));
        if (isError) {
            view.showErrorNotification(message);
        } else {
            view.showTipNotification(message);
        }
        return false;
    }
}
