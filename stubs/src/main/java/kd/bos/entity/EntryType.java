// Stand-in for the host platform: EntryType, written from its callers.
package kd.bos.entity;

public class EntryType {
}
