// Stand-in for the host platform: PkSnapshot, written from its callers.
package kd.bos.dataentity.entity;

public class PkSnapshot {
}
