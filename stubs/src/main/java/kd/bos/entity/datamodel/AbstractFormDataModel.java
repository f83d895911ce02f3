// Stand-in for the host platform: AbstractFormDataModel, written from its callers.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A plain data model: it holds one DynamicObject for its entity and works on it. A field that
 * lives in an entry is found through the entity's entry types (or declared with
 * {@link #declareEntry}); setValue raises the change events on the listeners.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    protected final String entityId;
    protected DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Set<String> entryKeys = new LinkedHashSet<>(), grids = new java.util.HashSet<>();
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initDepth;
    private boolean dataChanged, dataLoaded;

    protected AbstractFormDataModel(String entityId) { this.entityId = entityId; }

    public String getEntityId() { return entityId; }
    public void addDataModelChangeListener(IDataModelChangeListener listener) { listeners.add(listener); }
    /** Declares an entry and the fields its rows hold. */
    public void declareEntry(String entryKey, String... fields) {
        entryKeys.add(entryKey);
        for (String f : fields) fieldEntry.put(f, entryKey);
    }
    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; dataLoaded = true; }

    @Override public DynamicObject getDataEntity() {
        if (dataEntity == null) { createNewData(); dataLoaded = false; } // read before the form's data: still new
        return dataEntity;
    }
    /**
     * The includeEntry flag is ignored, so the same object comes back either way; the host
     * platform, given true, also loads the entry rows that sit on pages it has not yet loaded.
     */
    @Override public DynamicObject getDataEntity(boolean includeEntry) { return getDataEntity(); }
    @Override public Object createNewData() {
        dataEntity = mainEntityType != null ? new DynamicObject(mainEntityType) : BusinessDataServiceHelper.newDynamicObject(entityId);
        dataLoaded = true;
        return dataEntity;
    }
    /** The form's entity type when a plug-in gave its own (getEntityType); else the entity's. */
    private MainEntityType mainEntityType;
    public void setDataEntityType(MainEntityType mainEntityType) { this.mainEntityType = mainEntityType; }
    @Override public MainEntityType getDataEntityType() { return mainEntityType != null ? mainEntityType : EntityMetadataCache.getDataEntityType(entityId); }
    @Override public IDataEntityProperty getProperty(String name) {
        return getDataEntity().getDynamicObjectType().getProperty(name);
    }

    /** The entry a field lives in, or null for a header field. */
    protected String entryOf(String name) {
        String e = fieldEntry.get(name);
        if (e != null) return e;
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = getDataEntity().getDynamicObjectType();
        Object own = type.getProperty(name);
        if (own != null && (!(own instanceof DynamicCollectionProperty) || own instanceof kd.bos.entity.property.MulBasedataProp)) return null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp) continue;
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            if (item != null && item.getProperties().get(name) != null) return p.getName(); // asking getProperty would register it
        }
        return null;
    }
    private DynamicObject target(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) return rowIndex < 0 || entryKeys.isEmpty() ? getDataEntity() : getEntryRowEntity(entryKeys.iterator().next(), rowIndex);
        return getEntryRowEntity(entry, rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
    }

    @Override public Object getValue(String name) { return getValue(name, -1); }
    @Override public Object getValue(String name, int rowIndex) {
        DynamicObject obj = target(name, rowIndex);
        return obj == null ? null : obj.get(name);
    }
    /**
     * The parentRowIndex is ignored in this stub, so a sub-entry field is read through rowIndex
     * alone; the host platform uses the parent row to choose which sub-entry rows rowIndex counts
     * in.
     */
    @Override public Object getValue(String name, int rowIndex, int parentRowIndex) { return getValue(name, rowIndex); }
    @Override public void setValue(String name, Object value) { setValue(name, value, -1); }
    /**
     * The parentRowIndex is dropped here as well, so a sub-entry row is chosen by rowIndex alone,
     * unlike the host platform, which picks it within the given parent row.
     */
    @Override public void setValue(String name, Object value, int rowIndex, int parentRowIndex) { setValue(name, value, rowIndex); }
    @Override public void setValue(String name, Object value, int rowIndex) {
        DynamicObject obj = target(name, rowIndex);
        if (obj == null) return;
        Object old = obj.get(name);
        value = reference(obj, name, value);
        boolean fire = initDepth == 0 && !same(old, value);
        PropertyChangedArgs args = null;
        if (fire) {
            int row = rowIndex >= 0 ? rowIndex : entryOf(name) == null ? 0 : getEntryCurrentRowIndex(entryOf(name)); // the row target() wrote
            args = new PropertyChangedArgs(this, obj.getDynamicObjectType().getProperty(name), new ChangeData[] { new ChangeData(row, obj, old, value) });
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) l.beforePropertyChanged(args);
        }
        obj.set(name, value);
        dataChanged = true;
        if (!fire) return;
        if (args.getProperty() == null) args = new PropertyChangedArgs(this, obj.getDynamicObjectType().getProperty(name), args.getChangeSet());
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) l.propertyChanged(args);
    }
    /** For a base data field given an id, the object of that id (as the host loads it); else the value. */
    private static Object reference(DynamicObject obj, String name, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) return value;
        Object p = obj.getDynamicObjectType().getProperty(name);
        if (p instanceof kd.bos.entity.property.ComboProp && !(value instanceof String)) return String.valueOf(value); // a drop-down holds text
        if (value instanceof Object[]) { // a multi-select base data field given ids: a row per id naming its object
            String base = p instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId() : null;
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(name)), ref = base == null ? null : BusinessDataServiceHelper.loadSingle(id, base);
                if (ref == null) { ref = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(name + "_ref")); ref.set("id", id); }
                row.set("pkid", 0L); // the row's properties in the host's order: pkid, fbasedataid, fbasedataid_id
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", id);
                rows.add(row);
            }
            return rows;
        }
        if (!(p instanceof kd.bos.entity.property.BasedataProp) || ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() == null) return value;
        if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) return null;
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId());
        return ref != null ? ref : value;
    }
    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        if (a instanceof DynamicObject && b instanceof DynamicObject) return a == b || Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue()) && ((DynamicObject) a).getPkValue() != null;
        if (a instanceof DynamicObject && b != null) return Objects.equals(((DynamicObject) a).getPkValue(), b);
        return Objects.equals(a, b);
    }

    @Override public DynamicObjectCollection getEntryEntity(String entryKey) {
        entryKeys.add(entryKey);
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }
    @Override public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }
    @Override public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }
    /** The clicked row of a grid whose rows the model does not hold (a report list). */
    public void setGridCurrentRowIndex(String gridKey, int rowIndex) {
        if (!entryKeys.contains(gridKey)) grids.add(gridKey);
        currentRows.put(gridKey, rowIndex);
    }
    @Override public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (grids.contains(entryKey)) return r;
        int count = getEntryRowCount(entryKey);
        return r == null || r >= count ? (count == 0 ? -1 : 0) : r;
    }
    @Override public void setEntryCurrentRowIndex(String entryKey, int rowIndex) { currentRows.put(entryKey, rowIndex); }
    /**
     * This is a fixed value, so no entry is ever split into pages here; the host platform returns
     * its page size and loads large entries page by page.
     */
    @Override public int getEntryPageSize() { return Integer.MAX_VALUE; }
    /** One page holds every row. */
    @Override public kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey) { return new kd.bos.dataentity.entity.EntryInfo(); }
    /** Inserts a row holding the given data's values at the index. */
    @Override public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        int row = insertEntryRow(entryKey, rowIndex < 0 ? getEntryRowCount(entryKey) : rowIndex);
        DynamicObject target = getEntryRowEntity(entryKey, row);
        if (rowData != null) for (IDataEntityProperty p : rowData.getDynamicObjectType().getProperties())
            if (!"id".equals(p.getName())) target.set(p.getName(), rowData.get(p.getName()));
        return row;
    }

    private EntryProp entryProp(String entryKey) {
        Object p = getDataEntity().getDynamicObjectType().getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }
    @Override public int createNewEntryRow(String entryKey) { return batchCreateNewEntryRow(entryKey, 1)[0]; }
    @Override public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(rowIndex, row);
        rowsAdded(entryKey, new int[] { rowIndex });
        return rowIndex;
    }
    @Override public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[rowCount];
        for (int i = 0; i < rowCount; i++) { rows.addNew(); idx[i] = rows.size() - 1; }
        rowsAdded(entryKey, idx);
        return idx;
    }
    @Override public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[setter.getCount()];
        for (int i = 0; i < idx.length; i++) {
            DynamicObject row = rows.addNew();
            for (String f : setter.getFields()) row.set(f, reference(row, f, setter.get(f, i)));
            idx[i] = rows.size() - 1;
        }
        rowsAdded(entryKey, idx);
        return idx;
    }
    /** The rows' seq follows their place (1, 2, ...), as the host keeps it. */
    private void renumber(String entryKey) { int i = 1; for (DynamicObject r : getEntryEntity(entryKey)) r.set("seq", i++); }
    private void rowsAdded(String entryKey, int[] idx) {
        dataChanged = true;
        renumber(entryKey);
        if (idx.length > 0) setEntryCurrentRowIndex(entryKey, idx[idx.length - 1]);
        if (initDepth > 0) return;
        RowDataEntity[] rows = new RowDataEntity[idx.length];
        for (int i = 0; i < idx.length; i++) rows[i] = new RowDataEntity(idx[i], getEntryRowEntity(entryKey, idx[i]));
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey), rows);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) l.afterAddRow(args);
    }
    @Override public void deleteEntryRow(String entryKey, int rowIndex) { deleteEntryRows(entryKey, new int[] { rowIndex }); }
    @Override public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryProp(entryKey), rowIndexs);
        if (initDepth == 0) for (IDataModelChangeListener l : new ArrayList<>(listeners)) l.beforeDeleteRow(before);
        if (before.isCancel()) return;
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) if (sorted[i] >= 0 && sorted[i] < rows.size()) rows.remove(sorted[i]);
        dataChanged = true;
        renumber(entryKey);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryProp(entryKey), rowIndexs);
        if (initDepth == 0) for (IDataModelChangeListener l : new ArrayList<>(listeners)) l.afterDeleteRow(after);
    }
    @Override public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }
    @Override public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int r : rowIndexs) if (r > 0 && r < rows.size()) rows.add(r - 1, rows.remove(r));
        renumber(entryKey);
    }
    @Override public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = rowIndexs.length - 1; i >= 0; i--) { int r = rowIndexs[i]; if (r >= 0 && r < rows.size() - 1) rows.add(r + 1, rows.remove(r)); }
        renumber(entryKey);
    }
    @Override public int[] copyEntryRow(String entryKey, int[] rowIndexs, boolean isAddToTail) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[rowIndexs.length];
        for (int i = 0; i < rowIndexs.length; i++) {
            DynamicObject src = rows.get(rowIndexs[i]);
            DynamicObject row = rows.addNew();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : src.getDynamicObjectType().getProperties())
                if (!"id".equals(p.getName()) && !(src.get(p.getName()) instanceof DynamicObjectCollection)) row.set(p.getName(), src.get(p.getName()));
            idx[i] = rows.size() - 1;
        }
        rowsAdded(entryKey, idx);
        return idx;
    }

    @Override public Object getContextVariable(String name) { return contextVariables.get(name); }
    @Override public void putContextVariable(String name, Object value) { contextVariables.put(name, value); }
    @Override public boolean isDataLoaded() { return dataLoaded; }
    @Override public boolean getDataChanged() { return dataChanged; }
    @Override public void setDataChanged(boolean dataChanged) { this.dataChanged = dataChanged; }
    @Override public void beginInit() { initDepth++; }
    @Override public void endInit() { if (initDepth > 0) initDepth--; }
    /**
     * This does nothing in this stub; the host platform writes the model's data to the page cache
     * here, so that a later request sees it.
     */
    @Override public void updateCache() { }
    /**
     * This also does nothing here, unlike the host platform, which stores the given entry rows in
     * the page cache.
     */
    @Override public void updateEntryCache(DynamicObjectCollection entryEntity) { }
    /**
     * This does nothing in this stub, so empty entry rows stay in place; the host platform removes
     * the entry rows that hold no data.
     */
    @Override public void clearNoDataRow() { }
}
