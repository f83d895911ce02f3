package kd.fi.gl.constant;

/**
 * 凭证生成规则<p>
 * 字段集
 */
public class VoucherRuleCondition extends GLField {

    /**
     * 源账簿类型
     */
    public static final String SRC_BOOK_TYPE = "sourceaccbooktype";
    /**
     * 目标账簿类型
     */
    public static final String TAR_BOOK_TYPE = "targetaccbooktype";
    /**
     * 执行方式
     */
    public static final String EXECUTE_WAY = "exeway";
    /**
     * 场景规则触发方式
     */
    public static final String TRIGGER_TIMMING = "strikeopre";
    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";
}
