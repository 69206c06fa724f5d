// Stand-in for the host platform's API: JSON (objects are written as maps of their values).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj));
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) obj;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                map.put(p.getName(), plain(d.get(p.getName())));
            }
            return map;
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) obj).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) obj).forEach(v -> list.add(plain(v)));
            return list;
        }
        return obj;
    }
}
