// Stand-in for the host platform: IDataModel, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int rowIndex);
    Object getValue(String name, int rowIndex, int parentRowIndex);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int rowIndex);
    void setValue(String name, Object value, int rowIndex, int parentRowIndex);
    int createNewEntryRow(String entryKey);
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
    int insertEntryRow(String entryKey, int rowIndex);
    void deleteEntryRow(String entryKey, int rowIndex);
    void deleteEntryRows(String entryKey, int[] rowIndexs);
    void deleteEntryData(String entryKey);
    void moveEntryRowsUp(String entryKey, int[] rowIndexs);
    void moveEntryRowsDown(String entryKey, int[] rowIndexs);
    int[] copyEntryRow(String entryKey, int[] rowIndexs, boolean isAddToTail);
    DynamicObjectCollection getEntryEntity(String entryKey);
    int getEntryRowCount(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int rowIndex);
    int getEntryPageSize();
    kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey);
    int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String name);
    Object getContextVariable(String name);
    void putContextVariable(String name, Object value);
    Object createNewData();
    boolean isDataLoaded();
    boolean getDataChanged();
    void setDataChanged(boolean dataChanged);
    void beginInit();
    void endInit();
    void updateCache();
    void updateEntryCache(DynamicObjectCollection entryEntity);
    void clearNoDataRow();
}
