// Stand-in for the host platform's API: flat query rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * A row is keyed by each selected string ("gcontract.amount") or its alias ("x as y"); a selected
 * reference holds its id and 'text' is a literal. Selecting an entry field gives one row per
 * entry row that passes the filters (a bill without rows gives one row with empty entry values).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * Unlike the platform, which runs the query in the database, this stub loads every stored bill
     * of the entity whole and tests the filters on it in memory.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> fields = new ArrayList<>();
        MainEntityType rowType = new MainEntityType(entityName);
        String entry = null;
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String key = parts[parts.length - 1].trim();
            fields.add(new String[]{parts[0].trim(), key});
            FieldProp prop = new FieldProp();
            prop.setName(key);
            rowType.addProperty(prop);
            IDataEntityProperty head = type.getProperties().get(parts[0].trim().split("\\.")[0]);
            if (entry == null && head instanceof EntryProp && parts[0].contains(".")) {
                entry = head.getName();
            }
        }
        String[] orders = orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.trim().split("\\s*,\\s*");
        List<Object[]> rows = new ArrayList<>();
        for (Long id : new ArrayList<>(DataStore.rows(entityName).keySet())) {
            DynamicObject obj = DataStore.load(entityName, id, BusinessDataServiceHelper.DEPTH);
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : new ArrayList<>(obj.getDynamicObjectCollection(entry));
            int count = Math.max(1, entryRows.size());
            for (int i = 0; i < count; i++) {
                if (entry != null) {
                    // The bill seen with this entry row only
                    DynamicObjectCollection one = new DynamicObjectCollection(null);
                    if (!entryRows.isEmpty()) {
                        one.add(entryRows.get(i));
                    }
                    obj.set(entry, one);
                }
                if (!QFilter.testAll(filters, obj)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    row.set(f[1], f[0].startsWith("'") ? f[0].substring(1, f[0].length() - 1) : value(obj, f[0]));
                }
                Object[] sortKeys = new Object[orders.length + 1];
                for (int k = 0; k < orders.length; k++) {
                    sortKeys[k] = value(obj, orders[k].split("\\s+")[0]);
                }
                sortKeys[orders.length] = row;
                rows.add(sortKeys);
            }
        }
        for (int k = orders.length - 1; k >= 0; k--) {
            int at = k;
            Comparator<Object[]> byKey = (a, b) -> compare(a[at], b[at]);
            rows.sort(orders[k].toLowerCase().endsWith(" desc") ? byKey.reversed() : byKey);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] r : rows) {
            result.add((DynamicObject) r[orders.length]);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        for (Long id : new ArrayList<>(DataStore.rows(entityName).keySet())) {
            if (QFilter.testAll(filters, DataStore.load(entityName, id, BusinessDataServiceHelper.DEPTH))) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(String entityName, Object pk) {
        EntityMetadataCache.getDataEntityType(entityName);
        return DataStore.load(entityName, pk, 0) != null;
    }

    // The value at a path; entries give their (only) row, a reference at the end gives its id.
    private static Object value(DynamicObject obj, String path) {
        Object cur = obj;
        for (String seg : path.split("\\.")) {
            if (cur instanceof DynamicObjectCollection) {
                cur = ((DynamicObjectCollection) cur).isEmpty() ? null : ((DynamicObjectCollection) cur).get(0);
            }
            if (cur == null) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            if (!o.containsProperty(seg)) {
                throw new KDBizException("Field " + path + " does not exist on " + obj.getDataEntityType().getName() + ".");
            }
            cur = o.get(seg);
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
