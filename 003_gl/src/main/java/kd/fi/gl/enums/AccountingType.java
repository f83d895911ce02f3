/*
 * Gives each accounting type the string code stored for it; getValue returns that code.
 */
package kd.fi.gl.enums;

/**
 * 分录核算类型：财务会计、预算会计（分录字段 accountingtype 的取值）
 */
public enum AccountingType {
    FINANCIAL("1"),
    BUDGET("2");

    private final String value;

    AccountingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
