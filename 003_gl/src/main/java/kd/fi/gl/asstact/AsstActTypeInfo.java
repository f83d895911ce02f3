/*
 * Wraps the id, flex field and value source read from a DynamicObject, with equality and hash code
 * based on the id alone, so two instances with the same id count as the same key in a map or set.
 */
package kd.fi.gl.asstact;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 核算项目类别
 */
public class AsstActTypeInfo {
    private long id;
    private String flexField;
    private String valueSource;

    public AsstActTypeInfo(DynamicObject obj) {
        // A null object leaves id at 0 and both strings null, so every such instance equals each
        // other and any record whose id is 0.
        if (obj == null) return;
        this.id = obj.getLong("id");
        this.flexField = obj.getString("flexfield");
        this.valueSource = obj.getString("valuesource");
    }

    public long getId() {
        return this.id;
    }

    public String getFlexField() {
        return this.flexField;
    }

    public String getValueSource() {
        return this.valueSource;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AsstActTypeInfo) {
            return this.id == ((AsstActTypeInfo) obj).getId();
        }
        return false;
    }

    @Override
    public String toString() {
        return "id:" + this.id + ";flexfield:" + this.flexField + ";valuesource:" + this.valueSource;
    }
}
