package kd.fi.gl.common;

/**
 * 系统参数设置-日记账、明细账、辅助账参数控制
 */
public class SystemParamControl {
    /**
     * 累计余额时检查亏损参数
     */
    public static final String CHECK_DEFICIT = "checkdeficit";
    /**
     * 当前余额时检查亏损控制
     */
    public static final String CURRENT_DEFICIT = "currentdeficit";
    /**
     * 是否允许修改历史凭证现金流量项目
     */
    public static final String MDIFYHIS_CFITEM = "mdifyhiscfitem";
    /**
     * 是否允许修改已审核凭证现金流量项目
     */
    public static final String MDIFY_AUDIT_CFITEM = "mdifyauditcfitem";
}
