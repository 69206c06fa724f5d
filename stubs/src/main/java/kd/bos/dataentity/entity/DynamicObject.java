// Stand-in for the host platform's API: an object of an entity type, values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

/**
 * Values start at the property type's default. A dotted key ("gcontract.amount") walks through
 * references, unless the object holds that key itself (flat query rows do).
 */
public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((FieldProp) p).getDefaultValue());
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public MainEntityType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(name.substring(0, dot))) {
            Object ref = values.get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        throw new KDBizException("Property " + name + " does not exist on " + type.getName() + ".");
    }

    public void set(String name, Object value) {
        if (!values.containsKey(name)) {
            throw new KDBizException("Property " + name + " does not exist on " + type.getName() + ".");
        }
        // A cleared value falls back to the type's default (0, false, empty collection).
        IDataEntityProperty p = type.getProperties().get(name);
        values.put(name, value == null && p != null ? ((FieldProp) p).getDefaultValue() : value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : v instanceof String ? Long.parseLong((String) v) : ((Number) v).longValue();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
