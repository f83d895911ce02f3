/*
 * Rules for recalculating quantity or unit price, keyed by the stored strings "0", "1", "2".
 */
package kd.fi.gl.enums.voucher;

/**
 * 数量、单价重算规则
 */
public enum QtyPriceReCalRuleEnum {
    /**
     * 不重算
     */
    NO_RE_CAL("0"),
    /**
     * 重算数量
     */
    RE_CAL_QTY("1"),
    /**
     * 重算单价
     */
    RE_CAL_PRICE("2");

    private String value;
    QtyPriceReCalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
