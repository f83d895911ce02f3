// Stand-in for the host platform: EntryGridBindDataListener, written from its callers.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent evt);
}
