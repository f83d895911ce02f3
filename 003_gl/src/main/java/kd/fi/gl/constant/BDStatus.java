/*
 * Holds the enabled ("1") and disabled ("0") status codes for basic data.
 */
package kd.fi.gl.constant;

/**
 * 基础数据的状态的值
 */
public class BDStatus {
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";
}
