// Stand-in for the host platform: FilterGrid, written from its callers.
package kd.bos.form.control;

public class FilterGrid {
}
