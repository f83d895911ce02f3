// Stand-in for the host platform: EntryGrid, written from its callers.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** The grid of an entry: its key is the entry key of the model. */
public class EntryGrid extends AbstractGrid {
    protected final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    protected final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener l) { dataBindListeners.add(l); }
    public void addPackageDataListener(Consumer<PackageDataEvent> l) { packageDataListeners.add(l); }
    /** The rows selected: as set by selectRows. */
    public int[] getSelectRows() { return entryState.getSelectedRows(); }
    /** Clicks a row: it becomes the entry's current row, the row click listeners are told. */
    public void entryRowClick(int row) {
        selectRows(row);
        if (getModel() != null) getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(e);
    }
    /** The sum of a field over the entry's rows. */
    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        if (getModel() == null) return sum;
        for (DynamicObject row : getModel().getEntryEntity(key)) { BigDecimal v = row.getBigDecimal(fieldKey); if (v != null) sum = sum.add(v); }
        return sum;
    }
    /** Puts the focus on a cell: the row becomes the entry's current row. */
    public void focusCell(int row, String fieldKey) { entryState.setFocusRow(row); entryState.setFocusField(fieldKey); if (getModel() != null) getModel().setEntryCurrentRowIndex(key, row); }
    public int getPageRow() { return Integer.MAX_VALUE; }
    public boolean isNeedPaged() { return false; }
    public boolean isSplitPage() { return false; }
    /** The values a row shows: its fields' values in order. */
    public List<Object> getRowBindValue(BindingContext context) {
        List<Object> values = new ArrayList<>();
        Object o = context.getDataEntity();
        if (o instanceof DynamicObject) for (kd.bos.dataentity.metadata.IDataEntityProperty p : ((DynamicObject) o).getDynamicObjectType().getProperties()) values.add(((DynamicObject) o).get(p.getName()));
        return values;
    }
    public void setCellBackcolor(String color, String fieldKey, int[] rows) { for (int r : rows) properties.put("backcolor:" + fieldKey + "#" + r, color); }
    public void setColumnProperty(String fieldKey, String property, Object value) { properties.put(fieldKey + "." + property, value); }
    public void setFloatButtomData(Map<String, String> data) { properties.put("floatbuttomdata", data); }
}
