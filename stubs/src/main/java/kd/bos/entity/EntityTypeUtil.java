// Stand-in for the host platform's API: the filter fields of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    // Header fields by name, then entry fields as "entry.field"; multi-reference fields are left out.
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getFields().values()) {
                    if (!(f instanceof MulBasedataProp)) {
                        fields.add(new FilterField(p.getName() + "." + f.getName(), f));
                    }
                }
            } else if (!(p instanceof MulBasedataProp) && !"id".equals(p.getName())) {
                fields.add(new FilterField(p.getName(), p));
            }
        }
        return fields;
    }
}
