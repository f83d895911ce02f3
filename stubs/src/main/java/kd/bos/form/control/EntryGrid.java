// Stand-in for the host platform: EntryGrid, written from its callers.
package kd.bos.form.control;

public class EntryGrid {
}
