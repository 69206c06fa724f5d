// Stand-in for the host platform's API: the base of the field property types (name, caption, parent, referenced entity).
package kd.bos.entity.property;


import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldProp implements ISimpleProperty {

    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String ref;
    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    // The referenced entity ("ref" in the metadata), null for plain fields.
    public String getBaseEntityId() {
        return ref;
    }

    public void setBaseEntityId(String ref) {
        this.ref = ref;
    }

    // The column of a stored field ("alias" in the metadata, its name when not given); empty without a column.
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    // The value a new object holds.
    public Object getDefaultValue() {
        return null;
    }
}
