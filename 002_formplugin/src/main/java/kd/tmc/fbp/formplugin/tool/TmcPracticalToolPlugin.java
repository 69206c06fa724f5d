/*
 * Forwards each form event to a tool object chosen by the active tab, which TmcToolTabFactory
 * supplies as an ITmcToolExecute. "execute" and "download" are checked by the tool's volidate
 * before the operation runs. "execute", "download" and "propreplace" are run by the tool's execute
 * afterwards. A new factory and tool are created for every event, so no state is kept on this
 * plugin between calls.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/***
 *实用工具plugin，按当前页签交给对应的工具实现
 *
 ***/
public class TmcPracticalToolPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener {

    private static final Log logger = LogFactory.getLog(TmcPracticalToolPlugin.class);

    /**
     * A failed check cancels the operation, so the after-operation step is not reached for that
     * operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "execute":
            case "download":
                this.beforeExecute(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
	        // "propreplace" skips the before-check and goes straight to the tool's execute.
	        case "execute":
            case "download":
            case "propreplace":
                this.execute(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        Tab tabap = this.getView().getControl("tab");
        String currentTab = tabap.getCurrentTab();
        ITmcToolExecute tmcToolImpl = new TmcToolTabFactory().getTmcToolImpl(currentTab);
        // Field changes are forwarded to the tool, and any exception is only logged, so the edit
        // itself still stands.
        try {
            tmcToolImpl.propertyChanged(this.getView(), args);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void beforeExecute(BeforeDoOperationEventArgs args) {
        Tab tabap = this.getView().getControl("tab");
        String currentTab = tabap.getCurrentTab();
        ITmcToolExecute tmcToolImpl = new TmcToolTabFactory().getTmcToolImpl(currentTab);
        try {
            tmcToolImpl.volidate(this.getView(), args);
        } catch (Exception e) {
            logger.error(e);
            // Any exception from the check cancels the operation and is only logged; no message is
            // shown to the user here.
            args.setCancel(true);
        }
    }

    private void execute(AfterDoOperationEventArgs args) {
        Tab tabap = this.getView().getControl("tab");
        String currentTab = tabap.getCurrentTab();
        ITmcToolExecute tmcToolImpl = new TmcToolTabFactory().getTmcToolImpl(currentTab);
        try {
            // A null tool means the active tab has no action, and the operation ends without doing
            // anything.
            if (tmcToolImpl != null)
                tmcToolImpl.execute(this.getView(), args);
        } catch (Exception e) {
            logger.error(e);
            // Errors are rethrown as KDBizException, so they reach the user with the original
            // message appended.
            throw new KDBizException(tabap + ":An error is occurred  " + e.getMessage());
        }

    }

}
