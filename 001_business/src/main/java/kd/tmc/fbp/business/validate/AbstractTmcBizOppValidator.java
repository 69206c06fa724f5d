/*
 * Validator base class whose validate passes all the operation's data entities as one array to the
 * abstract method that subclasses implement.
 */
package kd.tmc.fbp.business.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 资金业务操作校验器基类：对本次操作的全部单据校验
 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);
}
