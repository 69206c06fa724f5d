// Stand-in for the host platform's API: entity metadata, read once from the classpath file metadata/<name>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.CollectionProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /**
     * Types are built from a JSON file on the classpath and kept in a static map for as long as
     * the class is loaded. The platform builds entity types from the form metadata it stores.
     */
    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject json = read(name);
            if (json == null) {
                throw new KDBizException("Metadata of entity " + name + " not found.");
            }
            type = new MainEntityType(name);
            type.setFormAttrs(json);
            addProperties(type, json.getJSONArray("properties"));
            TYPES.put(name, type);
        }
        return type;
    }

    // Stand-in extra: whether metadata/<name>.json ships.
    public static boolean exists(String name) {
        return TYPES.containsKey(name) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    private static JSONObject read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void addProperties(MainEntityType type, JSONArray props) {
        LongProp pk = new LongProp();
        pk.setName("id");
        type.addProperty(pk);
        for (int i = 0; props != null && i < props.size(); i++) {
            JSONObject p = props.getJSONObject(i);
            FieldProp prop;
            try {
                prop = (FieldProp) Class.forName("kd.bos.entity.property." + p.getString("type")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Unknown property type " + p.getString("type") + " in " + type.getName());
            }
            prop.setName(p.getString("name"));
            prop.setDisplayName(p.getString("caption") == null ? null : new LocaleString(p.getString("caption")));
            prop.setBaseEntityId(p.getString("ref"));
            prop.setAlias(p.getString("alias"));
            MainEntityType itemType = new MainEntityType(prop.getName());
            if (prop instanceof EntryProp) {
                addProperties(itemType, p.getJSONArray("properties"));
            } else if (prop instanceof MulBasedataProp) {
                JSONArray items = new JSONArray();
                items.add(JSON.parseObject("{\"name\":\"fbasedataid\",\"type\":\"BasedataProp\"}").fluentPut("ref", p.getString("ref")));
                addProperties(itemType, items);
            }
            if (prop instanceof CollectionProp) {
                ((CollectionProp) prop).setItemType(itemType);
            }
            type.addProperty(prop);
        }
    }
}
