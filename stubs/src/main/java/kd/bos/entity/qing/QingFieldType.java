// Stand-in for the host platform: QingFieldType, written from its callers.
package kd.bos.entity.qing;

public enum QingFieldType {
    String, Int, Number, Date, DateTime, Boolean, BaseData;
    public int toNumber() { return ordinal(); }
}
