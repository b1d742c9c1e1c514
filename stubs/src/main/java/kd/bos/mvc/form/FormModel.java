/*
 * Stand-in for the Kingdee Cosmic platform: the model of a shown form: one row (the form's own fields, or the
 * edited entity row) with entries kept in memory; a changed value marks it dirty and fires propertyChanged.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dirty;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return entry(key).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        changed(dataEntity.getDynamicObjectType().getProperty(key), old, dataEntity.get(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = entry(key).get(rowIndex);
        Object old = row.get(key);
        row.set(key, value);
        changed(row.getDynamicObjectType().getProperty(key), old, row.get(key));
    }

    private void changed(DynamicProperty property, Object old, Object now) {
        if (!Objects.equals(plain(old), plain(now))) {
            dirty = true;
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(old, now)}));
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public boolean getDirty() {
        return dirty;
    }

    void clearDirty() {
        dirty = false;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        dirty = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            dirty = true;
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    private DynamicObjectCollection entry(String fieldKey) {
        for (DynamicProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.ENTRY && p.getItemType().getProperty(fieldKey) != null) {
                return dataEntity.getDynamicObjectCollection(p.getName());
            }
        }
        throw new IllegalArgumentException("No entry field " + fieldKey);
    }
}
