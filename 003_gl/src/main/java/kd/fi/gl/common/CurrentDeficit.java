package kd.fi.gl.common;

/**
 * 允许流动资产赤字
 */
public class CurrentDeficit
{

    /**
     * 不控制
     */
    public static final String NOT_CONTROL       = "0";

    /***
     * 显示提示消息
     */
    public static final String SHOW_TIPS         = "1";

    /**
     * 不允许提交
     */
    public static final String NOT_ALLOW_SUBMIT = "2";

}
