/*
 * Holds keys for gl_presetcashflowitem and builds "_id" field keys from a base key.
 */
package kd.fi.gl.constant;

/**
 * 预设现金流与会计科目映射关系
 */
public class AccountRelation extends GLField {
    /** 预设现金流与会计科目关系 */
    public static final String ENTITY = "gl_presetcashflowitem";

    public static final String GROUP = "group";

    public static final String ACCOUNTTABLE = "accounttable";
    public static final String CREATEORG = "createorg";

    /**
     * Appends "_id" to the key: "group" gives "group_id". A null key gives "null_id", because
     * String.format prints null as "null".
     */
    public static String getDyo_id(String key) {
        return String.format("%s_id", key);
    }
}
