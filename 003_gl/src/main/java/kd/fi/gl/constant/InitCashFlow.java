/*
 * Initial cash flow entity name and tab key, plus inherited GLField and ICashFlow field names.
 */
package kd.fi.gl.constant;

/**
 * 初始化现金流量表
 */
public class InitCashFlow extends GLField implements ICashFlow {
    public static final String ENTITY = "gl_initcashflow";
    public static final String TABDELETE = "tabdelete";
}
