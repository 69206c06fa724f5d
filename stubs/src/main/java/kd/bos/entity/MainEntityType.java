// Stand-in for the host platform's API: an entity (or entry row) type built from metadata/<name>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, Object> formAttrs = Collections.emptyMap();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        Object caption = formAttrs.get("caption");
        return new LocaleString(caption == null ? name : caption.toString());
    }

    // All properties, the primary key "id" first, entries as EntryProp.
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(FieldProp prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) properties.get("id");
    }

    // Header fields without the primary key (a fresh map).
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    // Header and entry fields without the primary keys (a fresh map).
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                fields.putAll(((EntryProp) p).getItemType().getAllFields());
            }
        }
        return fields;
    }

    public String getMainOrg() {
        return (String) formAttrs.get("mainOrg");
    }

    // Every top-level attribute of the metadata file.
    public Map<String, Object> getFormAttrs() {
        return formAttrs;
    }

    public void setFormAttrs(Map<String, Object> formAttrs) {
        this.formAttrs = formAttrs;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getControls() {
        Object controls = formAttrs.get("controls");
        return controls == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, String>) controls);
    }

    // The validator classes of an operation ("operations" in the metadata).
    @SuppressWarnings("unchecked")
    public List<String> getOperationValidators(String operateKey) {
        Map<String, Object> ops = (Map<String, Object>) formAttrs.get("operations");
        Map<String, Object> op = ops == null ? null : (Map<String, Object>) ops.get(operateKey);
        return op == null || op.get("validators") == null ? new ArrayList<>() : new ArrayList<>((List<String>) op.get("validators"));
    }

    @Override
    public String toString() {
        return name;
    }
}
