package kd.fi.gl.constant;

/**
 * 公共辅助项
 */
public class CommonAssist {
    /**
     * 公共辅助项前缀
     */
    public static final String PREFIX_COMASSIST = "comassist";
}
