// Stand-in for the host platform's API: an entry (a collection of rows of the item type).
package kd.bos.entity.property;

public class EntryProp extends CollectionProp {
}
