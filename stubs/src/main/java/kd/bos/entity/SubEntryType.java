// Stand-in for the host platform: SubEntryType, written from its callers.
package kd.bos.entity;

/** The type of the rows of an entry inside an entry row. */
public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
