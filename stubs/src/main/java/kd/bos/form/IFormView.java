// Stand-in for the host platform's API: what a plug-in sees of its form (kd.bos.mvc.form.FormView implements it).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    /** A control for each field and each listed control; null otherwise. */
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    String getEntityId();

    IFormView getParentView();

    PageCache getPageCache();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showFieldTip(FieldTip tip);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void download(String url);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
