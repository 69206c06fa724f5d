// Stand-in for the host platform's API: a form's data, built from the form's entity metadata.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Header fields live on the data entity, entry fields on the rows of their entry. A value set
 * with a row also makes that row the entry's current row, as the user's edit would. Reference
 * fields take an object or an id (loaded from the store); decimal fields take any number.
 * Stand-in extras: load, focusRow, deleteEntryRows.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> onChange;
    private final Map<String, IDataEntityProperty> props = new HashMap<>();
    private final Map<String, EntryProp> entryOf = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> onChange) {
        this.type = type;
        this.onChange = onChange;
        collect(type, null);
        data = new DynamicObject(type);
    }

    private void collect(IDataEntityType t, EntryProp entry) {
        for (IDataEntityProperty p : t.getProperties()) {
            // A header field wins over an entry field of the same name (each row has its own "id").
            if (props.putIfAbsent(p.getName(), p) == null && entry != null) {
                entryOf.put(p.getName(), entry);
            }
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), (EntryProp) p);
            }
        }
    }

    /** Stand-in extra: shows a stored bill. */
    public void load(DynamicObject bill) {
        data = bill;
        currentRows.clear();
    }

    /** Stand-in extra: makes a row the current one of an entry (given the entry or one of its fields). */
    public void focusRow(String key, int row) {
        EntryProp entry = entryOf.get(key);
        currentRows.put(entry != null ? entry.getName() : key, row);
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    private DynamicObject target(String key, int row) {
        EntryProp entry = entryOf.get(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int currentRow(String key) {
        EntryProp entry = entryOf.get(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry.getName());
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null || !target.containsProperty(key) ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        IDataEntityProperty prop = props.get(key);
        Object newValue = convert(prop, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        EntryProp entry = entryOf.get(key);
        if (entry != null) {
            currentRows.put(entry.getName(), row);
        }
        // A cleared value is stored as the type's default; the event still reports the value set.
        if (initLevel == 0 && prop != null && !same(oldValue, target.get(key))) {
            dataChanged = true;
            onChange.accept(new PropertyChangedArgs(prop,
                    new ChangeData[]{new ChangeData(entry == null ? 0 : row, oldValue, newValue)}));
        }
    }

    private static Object convert(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        if (prop instanceof BasedataProp && !(value instanceof DynamicObject)) {
            if (value instanceof Number && ((Number) value).longValue() == 0L) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
        }
        if ((prop instanceof DecimalProp || prop instanceof AmountProp) && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored in this stub, which always returns the same bill object with its
        // entries. On the platform the flag decides whether entry data is included.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return props.get(entryKey) instanceof EntryProp ? data.getDynamicObjectCollection(entryKey) : null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(((EntryProp) props.get(entryKey)).getItemType()));
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** New rows filled from the setter's columns, without propertyChanged. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        beginInit();
        for (int r = 0; r < rows.length; r++) {
            rows[r] = createNewEntryRow(entryKey);
            for (Map.Entry<String, List<Object>> column : setter.getColumns().entrySet()) {
                if (r < column.getValue().size()) {
                    setValue(column.getKey(), column.getValue().get(r), rows[r]);
                }
            }
        }
        endInit();
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
    }

    /** Stand-in extra: deletes the given rows of an entry. */
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        Arrays.stream(rows).boxed().sorted(Comparator.reverseOrder())
                .forEach(r -> entryRows.remove((int) r));
        currentRows.remove(entryKey);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return props.get(key);
    }
}
