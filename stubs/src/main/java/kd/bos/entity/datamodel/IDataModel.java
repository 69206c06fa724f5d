// Stand-in for the host platform's API: a form's data (AbstractFormDataModel implements it).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** A header field, or an entry field of the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a value and, unless between beginInit and endInit, fires propertyChanged when it changed. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    /** Null when the form has no such entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Null when the form lacks the field. */
    IDataEntityProperty getProperty(String key);
}
