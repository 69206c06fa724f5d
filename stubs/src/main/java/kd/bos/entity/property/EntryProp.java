// Stand-in for the host platform's API: an entry (a collection of rows of the item type).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class EntryProp extends FieldProp {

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
