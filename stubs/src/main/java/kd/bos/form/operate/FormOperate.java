// Stand-in for the host platform's API: an operation invoked on a form, with its option variables.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
