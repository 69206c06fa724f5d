// Stand-in for the host platform's API: the in-memory state behind the stand-in (not host API; used by example and tests).
package kd.bos.orm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CollectionProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;

/**
 * Stored objects per entity (references kept as ids, decimals at a column's scale), the id
 * counter, one H2 database per DB route, the services registered with DispatchServiceHelper and
 * the app parameters.
 * clear() empties all of them.
 */
public class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, Connection> DATABASES = new HashMap<>();
    public static final Map<String, Object> SERVICES = new HashMap<>();
    public static final Map<String, Object> APP_PARAMETERS = new HashMap<>();
    private static final int COLUMN_SCALE = 10;
    private static long lastId = 100000L;

    public static synchronized void clear() {
        ROWS.clear();
        SERVICES.clear();
        APP_PARAMETERS.clear();
        for (Connection c : DATABASES.values()) {
            try (Statement st = c.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    // The stored objects of an entity by id, in the order they were first saved.
    public static synchronized Map<Long, DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized Connection connection(String routeKey) {
        return DATABASES.computeIfAbsent(routeKey, k -> {
            try {
                return DriverManager.getConnection("jdbc:h2:mem:" + k + ";DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }

    // Stores a copy: new ids where id is 0 (set on the given object too), references as ids,
    // decimals at the fixed scale of a database column.
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        rows(obj.getDataEntityType().getName()).put((Long) obj.getPkValue(), copy(obj, -1));
    }

    // A copy of the stored object with references loaded as objects (depth levels deep), or null.
    public static synchronized DynamicObject load(String entity, Object pk, int depth) {
        DynamicObject stored = pk instanceof Number ? rows(entity).get(((Number) pk).longValue()) : null;
        return stored == null ? null : copy(stored, depth);
    }

    public static boolean isReference(IDataEntityProperty p) {
        return p instanceof BasedataProp || p instanceof RefBillProp;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof CollectionProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    // depth < 0 turns references into ids; otherwise ids (or objects) are loaded that many levels.
    private static DynamicObject copy(DynamicObject src, int depth) {
        MainEntityType type = src.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = src.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
                continue;
            }
            if (v instanceof BigDecimal && depth < 0) {
                v = ((BigDecimal) v).setScale(COLUMN_SCALE, RoundingMode.HALF_UP);
            }
            if (isReference(p) && v != null) {
                Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                if (depth < 0) {
                    v = id;
                } else {
                    String ref = ((FieldProp) p).getBaseEntityId();
                    v = depth == 0 ? bare(ref, id) : load(ref, id, depth - 1);
                }
            }
            copy.set(p.getName(), v);
        }
        return copy;
    }

    private static DynamicObject bare(String entity, Object id) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        return obj;
    }
}
