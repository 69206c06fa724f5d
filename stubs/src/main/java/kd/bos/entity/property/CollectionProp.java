// Stand-in for the host platform's API: a field holding a collection of rows of an item type (entries, multi-references).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class CollectionProp extends FieldProp {

    private MainEntityType itemType;

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType);
    }
}
