// Stand-in for the host platform: BeforeOutputGridEvent, written from its callers.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

/** Before a grid is printed: columns can be inserted in the space left on its right. */
public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private final int rightSpace, rowCount;
    private final List<MergeBlock> merges = new ArrayList<>();
    public BeforeOutputGridEvent(String widgetKey, int rightSpace, int rowCount) { super(widgetKey); this.rightSpace = rightSpace; this.rowCount = rowCount; }
    public int getRightSpace() { return rightSpace; }
    /** Inserts a column: one new cell per row of the grid. */
    public List<PWGridCellBo> insertColumn(int colIndex, int width) {
        List<PWGridCellBo> cells = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) cells.add(new PWGridCellBo());
        return cells;
    }
    public void addMerge(MergeBlock block) { merges.add(block); }
}
