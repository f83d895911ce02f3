/*
 * Extends GLField with a master-data id key.
 */
package kd.fi.gl.constant;

public class AccCurrent extends GLField {
    /**
     * 主数据id masterid
     */
    public static final String MASTERID = "masterid";
}
