/*
 * Runs the named operation on the given bills through OperationServiceHelper and returns its
 * operation result.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行单据操作
 */
public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, Object[] pkIds, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, pkIds, option);
    }
}
