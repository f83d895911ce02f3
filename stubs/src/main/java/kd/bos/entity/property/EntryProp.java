// Stand-in for the host platform: EntryProp, written from its callers.
package kd.bos.entity.property;

public class EntryProp {
}
