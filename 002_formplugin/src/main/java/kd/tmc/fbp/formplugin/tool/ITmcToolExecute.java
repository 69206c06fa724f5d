/*
 * Contract for one tab of the utility tool form: react to field changes, veto an operation before
 * it runs, and act after it has run.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 实用工具的一个页签
 */
public interface ITmcToolExecute {

    void propertyChanged(IFormView view, PropertyChangedArgs args) throws Exception;

    /**
     * 执行、下载前校验，不通过时取消操作
     */
    void volidate(IFormView view, BeforeDoOperationEventArgs args) throws Exception;

    /**
     * Called once an operation on the tab's view has finished.
     */
    void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception;
}
