// Stand-in for the host platform: EntryInfo, written from its callers.
package kd.bos.dataentity.entity;

public class EntryInfo {
}
