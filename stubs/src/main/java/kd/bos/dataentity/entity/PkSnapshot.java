// Stand-in for the host platform: PkSnapshot, written from its callers.
package kd.bos.dataentity.entity;

/** The primary keys loaded from one table. */
public class PkSnapshot {
    public String TableName;
    public Object[] Oids;
}
