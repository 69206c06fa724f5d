/*
 * Adapts the execute tool plugin to the tab interface. Each call first points the one plugin
 * instance held by this object at the current view, then forwards the event, so the view is set
 * before any handling.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 执行工具的页签（运行时、银行状态）：交给执行工具插件在当前界面上处理
 */
public class TmcExecuteTool implements ITmcToolExecute {

    /**
     * One plugin per tool object; each factory call creates a fresh tool and so a fresh plugin.
     */
    private final TmcExecuteToolPlugin plugin = new TmcExecuteToolPlugin();

    @Override
    public void propertyChanged(IFormView view, PropertyChangedArgs args) {
        plugin.setView(view);
        plugin.propertyChanged(args);
    }

    /**
     * 执行工具的操作无前置校验
     */
    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
    }

    /**
     * 按操作（执行、下载）交给执行工具插件
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) {
        plugin.setView(view);
        // The finished operation's source is wrapped in a new before-operation event, so the
        // plugin's operation handling runs after the operation has completed.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(args.getSource()));
    }
}
