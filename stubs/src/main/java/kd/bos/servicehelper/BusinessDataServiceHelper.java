// Stand-in for the host platform's API: loads whole objects (references as objects) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    static final int DEPTH = 3;

    // Every selected field must exist; the whole object comes back whatever is selected.
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        for (String field : selectProperties.split(",")) {
            String head = field.trim().split("\\.")[0];
            if (!head.isEmpty() && !type.getProperties().containsKey(head)) {
                throw new KDBizException("Field " + field.trim() + " does not exist on " + entityName + ".");
            }
        }
        // The platform's load gives objects that hold only the selected fields, so reading an
        // unselected field fails there but works here.
        List<DynamicObject> result = new ArrayList<>();
        for (Long id : new ArrayList<>(DataStore.rows(entityName).keySet())) {
            DynamicObject obj = DataStore.load(entityName, id, DEPTH);
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return DataStore.load(entityName, pk, DEPTH);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
