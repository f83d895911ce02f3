package kd.fi.gl.common;

/**
 * 损益类科目范围枚举
 */
public class PLAccountRange {

    /**
     * 全部损益类科目
     */
    public static final String ALLPLACCOUNT = "0";

    /**
     *指定损益类科目
     */
    public static final String SPECIFYPLACCOUNT = "1";
}
