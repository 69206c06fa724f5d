// Stand-in for the host platform's API: the base of an operation's validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * The operation service sets the operate key, entity, option and bills, asks getSelector() for
 * the fields to load, calls validate() and reads the messages added per bill.
 */
public abstract class AbstractValidator {

    private String operateKey;
    private OperateOption option = OperateOption.create();
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    // The fields this validator needs loaded (a fresh list the subclass may add to).
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    // Messages by bill, in the order they were added.
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
