/*
 * Rules for recalculating original amount or exchange rate, keyed by the stored strings "0", "1",
 * "2".
 */
package kd.fi.gl.enums.voucher;

/**
 * 原币金额、汇率重算规则
 */
public enum OriRateReCalRuleEnum {
    /**
     * 不重算
     */
    NO_RE_CAL("0"),
    /**
     * 重算原币金额
     */
    RE_CAL_ORI("1"),
    /**
     * 重算汇率
     */
    RE_CAL_RATE("2");

    private String value;
    OriRateReCalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
