// Stand-in for the host platform's API: the rows of an entry or multi-reference field, or query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private MainEntityType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(MainEntityType itemType) {
        this.itemType = itemType;
    }

    // Adds and returns a new row of the item type.
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
