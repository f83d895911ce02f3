// Stand-in for the host platform: ExtendedDataEntity, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity as an operation's validators see it: the object and its place in the operation. */
public class ExtendedDataEntity {
    private DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    /** A field's value; "org_id" is the id of the object referenced by "org". */
    public Object getValue(String key) {
        Object v = dataEntity.get(key);
        if (v == null && key.endsWith("_id")) {
            v = dataEntity.get(key.substring(0, key.length() - 3));
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
        }
        return v;
    }
}
