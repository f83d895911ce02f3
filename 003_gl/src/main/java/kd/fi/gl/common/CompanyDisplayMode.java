/*
 * String codes 1 to 4 for how companies are listed: flat enumeration, merged into one summary, by
 * level, or as details.
 */
package kd.fi.gl.common;

public class CompanyDisplayMode
{
    /**
     * 1-平铺
     */
    public static final String ENUMERATE_VALUE = "1";

    /**
     * 2-汇总
     */
    public static final String MERGER_VALUE    = "2";

    /**
     * 3-层级
     */
    public static final String LEVEL_VALUE     = "3";

    /**
     * 4-明细
     */
    public static final String DETAILS_VALUE   = "4";
}
