// Stand-in for the host platform: AbstractGrid, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** A grid control: its selection state and its row, cell, hyperlink and selection listeners. */
public abstract class AbstractGrid extends Control {
    /** Where the grid's focus and selection are. */
    /** The grid's state sent by the client: selection and focus, and other values by name (selDatas...). */
    public static class GridState extends java.util.HashMap<String, Object> {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;
        private String focusField;
        public int[] getSelectedRows() { return selectedRows; }
        public void setSelectedRows(int[] selectedRows) { this.selectedRows = selectedRows; }
        public int getFocusRow() { return focusRow; }
        public void setFocusRow(int focusRow) { this.focusRow = focusRow; }
        public String getFocusField() { return focusField; }
        public void setFocusField(String focusField) { this.focusField = focusField; }
    }
    protected final GridState entryState = new GridState();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    protected final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public GridState getEntryState() { return entryState; }
    public void clearEntryState() { entryState.setSelectedRows(new int[0]); entryState.setFocusRow(-1); }
    public void addRowClickListener(RowClickEventListener l) { rowClickListeners.add(l); }
    public void addCellClickListener(CellClickListener l) { cellClickListeners.add(l); }
    public void addHyperClickListener(HyperLinkClickListener l) { hyperLinkListeners.add(l); }
    public void addSelectRowsListener(SelectRowsEventListener l) { selectRowsListeners.add(l); }
    /** Selects these rows, the focus on the given one. */
    public void selectRows(int[] rows, int focusRow) { entryState.setSelectedRows(rows); entryState.setFocusRow(focusRow); }
    public void selectRows(int row) { selectRows(new int[] { row }, row); }
    /** Clicks the hyperlink of a cell: the row becomes the grid's current row, the hyperlink listeners are told. */
    public void hyperLinkClick(String fieldName, int row) {
        if (view != null && view.getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel) ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setGridCurrentRowIndex(getKey(), row);
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) l.hyperLinkClick(e);
    }
}
