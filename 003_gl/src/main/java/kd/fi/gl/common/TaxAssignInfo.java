/*
 * Wraps one DynamicObject of entity gl_taxassigntable with typed accessors. Each setter writes a
 * field and the matching getter reads it back. toDynamicObject returns that same object, so later
 * setter calls still change what the caller holds. The create org, use org and account table
 * references are stored by id under the field name plus "_id".
 */
package kd.fi.gl.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.gl.constant.GLField;

public class TaxAssignInfo {

    private static final String SUFFIX_ID = "_id";

    private DynamicObject dynObj;

    public TaxAssignInfo() {
        this(EntityMetadataCache.getDataEntityType("gl_taxassigntable"));
    }

    /**
     * Builds a new, empty object from the entity type that the public constructor looks up in
     * EntityMetadataCache.
     */
    private TaxAssignInfo(DynamicObjectType dt) {
        dynObj = new DynamicObject(dt);
    }

    /**
     * Returns the backing object itself, not a copy.
     */
    public DynamicObject toDynamicObject() {
        return dynObj;
    }

    public void setCreateOrg(Long id) {
        dynObj.set("createorg" + SUFFIX_ID, id);
    }

    public Long getCreateOrg() {
        return dynObj.getLong("createorg" + SUFFIX_ID);
    }

    public void setUseOrg(Long id) {
        dynObj.set("useorg" + SUFFIX_ID, id);
    }

    public Long getUseOrg() {
        return dynObj.getLong("useorg" + SUFFIX_ID);
    }

    public void setAccountTable(Long id) {
        dynObj.set("accounttable" + SUFFIX_ID, id);
    }

    public Long getAccountTable() {
        return dynObj.getLong("accounttable" + SUFFIX_ID);
    }

    public void setBookType(Long id) {
        // Builds the book type field name through GLField.id_ instead of appending SUFFIX_ID.
        dynObj.set(GLField.id_("booktype"), id);
    }

    public Long getBookType() {
        return dynObj.getLong(GLField.id_("booktype"));
    }

    public void setType(String type) {
        dynObj.set("type", type);
    }

    public Long getType() {
        return dynObj.getLong("type");
    }
}
