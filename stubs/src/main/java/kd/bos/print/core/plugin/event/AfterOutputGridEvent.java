// Stand-in for the host platform: AfterOutputGridEvent, written from its callers.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;

/** After a grid is printed: its output rows and cells. */
public class AfterOutputGridEvent extends AfterOutputWidgetEvent {
    /** A printed row. */
    public static class OutputRow {
        private final List<AbstractPWGridCell> cells = new ArrayList<>();
        public AbstractPWGridCell getCell(int i) { return i < cells.size() ? cells.get(i) : null; }
        public List<AbstractPWGridCell> getCells() { return cells; }
    }
    /** The printed grid. */
    public static class OutputGrid {
        private final List<OutputRow> outputRows = new ArrayList<>();
        public List<OutputRow> getOutputRows() { return outputRows; }
        public OutputRow getOutputRow(int i) { return outputRows.get(i); }
    }
    private final OutputGrid widget = new OutputGrid();
    public AfterOutputGridEvent(String widgetKey, int pageIndex) { super(widgetKey, pageIndex, null); }
    public OutputGrid getWidget() { return widget; }
}
