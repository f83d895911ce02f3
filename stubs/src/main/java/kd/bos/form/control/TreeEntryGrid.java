// Stand-in for the host platform: TreeEntryGrid, written from its callers.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) { properties.put("collapse", collapse); }
    public void collapse(int[] rows) { properties.put("collapsed", rows); }
}
