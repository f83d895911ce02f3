/*
 * Holds source-type codes as strings, so callers compare them as text. The value "-1" stands for
 * all types.
 */
package kd.fi.gl.reciprocal;

public class SourceType {
    /**
     * 全部
     */
    public static final String SRCTYPE_ALL = "-1";
    /**
     * 其他
     */
    public static final String SRCTYPE_OTHER = "0";
    /**
     * 业务对冲
     */
    public static final String SRCTYPE_AGAINST = "1";
    /**
     * 应收应付系统
     */
    public static final String SRCTYPE_ARAP = "2";
}
