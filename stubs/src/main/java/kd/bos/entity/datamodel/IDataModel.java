/*
 * Stand-in for the Kingdee Cosmic platform: the data of a form: its row, entries and focus rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    boolean getDirty();

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);
}
