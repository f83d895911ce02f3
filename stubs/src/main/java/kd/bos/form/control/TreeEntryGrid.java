// Stand-in for the host platform: TreeEntryGrid, written from its callers.
package kd.bos.form.control;

public class TreeEntryGrid {
}
