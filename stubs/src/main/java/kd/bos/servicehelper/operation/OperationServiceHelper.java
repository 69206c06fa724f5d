// Stand-in for the host platform's API: runs an operation (its metadata validators, then its plain effect).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each validator listed under "operations" in the entity's metadata runs over the bills; bills
 * with messages are left alone. The others get the effect: save stores them, submit sets
 * billstatus B, audit C (and stores them); other operations only succeed.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (AbstractValidator v : validators(type, operateKey)) {
            // Fields the entity lacks are not loaded
            v.getSelector().stream().filter(f -> type.getProperties().containsKey(f.split("\\.")[0])).forEach(fields::add);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", fields),
                new QFilter("id", "in", pks).toArray());
        return executeOperate(operateKey, entityName, bills, option);
    }

    /**
     * Unlike the platform's operation pipeline, this stub runs no operation plug-ins. A
     * KDBizException thrown by any validator ends the call with only that message, before any bill
     * is stored.
     */
    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] bills, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        for (AbstractValidator v : validators(type, operateKey)) {
            v.setOperateKey(operateKey);
            v.setOption(option == null ? OperateOption.create() : option);
            v.setDataEntities(entities);
            try {
                v.validate();
            } catch (KDBizException e) {
                result.setMessage(e.getMessage());
                result.setSuccess(false);
                return result;
            }
            for (Map.Entry<ExtendedDataEntity, List<String>> e : v.getErrors().entrySet()) {
                failed.add(e.getKey());
                result.getErrors().computeIfAbsent(e.getKey().getBillPkId(), k -> new ArrayList<>()).addAll(e.getValue());
            }
        }
        for (ExtendedDataEntity e : entities) {
            if (failed.contains(e)) {
                continue;
            }
            DynamicObject bill = e.getDataEntity();
            if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                bill.set("billstatus", "submit".equals(operateKey) ? "B" : "C");
            }
            if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static List<AbstractValidator> validators(MainEntityType type, String operateKey) {
        List<AbstractValidator> list = new ArrayList<>();
        for (String cls : type.getOperationValidators(operateKey)) {
            try {
                list.add((AbstractValidator) Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Validator " + cls + " cannot be created: " + e);
            }
        }
        return list;
    }
}
