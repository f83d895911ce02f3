// Stand-in for the host platform: EntryType, written from its callers.
package kd.bos.entity;

/** The type of an entry's rows. */
public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
