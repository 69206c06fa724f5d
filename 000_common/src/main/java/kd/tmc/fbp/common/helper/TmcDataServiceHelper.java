/*
 * Thin wrappers over the platform's BusinessDataServiceHelper and QueryServiceHelper for loading
 * records and checking existence.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据加载：返回完整的数据包（引用为对象，可修改后保存）
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProps, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProps, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProps, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProps, filters);
    }

    /**
     * Takes the primary key first and the entity second, the reverse of QueryServiceHelper.exists.
     */
    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProps) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }
}
