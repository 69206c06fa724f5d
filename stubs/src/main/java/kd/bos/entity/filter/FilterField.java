// Stand-in for the host platform's API: a field offered for filtering.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class FilterField {

    private final String fullFieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fullFieldName, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
    }

    // The caption of the field, its name when it has none.
    public LocaleString getCaption() {
        return fieldProp.getDisplayName() != null ? fieldProp.getDisplayName() : new LocaleString(fieldProp.getName());
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    // Whether the field has no column alias in the entity metadata.
    public boolean isFieldPropAliasEmpty() {
        return ((FieldProp) fieldProp).getAlias().isEmpty();
    }
}
