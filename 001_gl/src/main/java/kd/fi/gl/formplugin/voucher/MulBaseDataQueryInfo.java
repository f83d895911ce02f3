/*
 * Parameters for one MulBaseDataQuery call, set once in the constructor: route key, table, key
 * column, whether keys are numeric, and the key values.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;

class MulBaseDataQueryInfo {
    private String dbRouteKey;
    private String tableName;
    /**
     * Used both as the second selected column and as the IN column, for example FID, FENTRYID or
     * FDETAILID.
     */
    private String fieldName;
    private boolean isPkLongType;
    /**
     * Kept by reference; its size sets the number of placeholders in the query.
     */
    private List<Object> pkList;

    String getDbRouteKey() {
        return dbRouteKey;
    }

    String getTableName() {
        return tableName;
    }

    String getFieldName() {
        return fieldName;
    }

    List<Object> getPkList() {
        return pkList;
    }

    boolean isPkLongType() {
        return isPkLongType;
    }

    MulBaseDataQueryInfo(String dbRouteKey, String tableName, String fieldName, boolean isPkLongType, List<Object> pkList) {
        this.dbRouteKey = dbRouteKey;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.isPkLongType = isPkLongType;
        this.pkList = pkList;
    }
}
