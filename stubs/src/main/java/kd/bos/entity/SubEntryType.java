// Stand-in for the host platform: SubEntryType, written from its callers.
package kd.bos.entity;

public class SubEntryType {
}
