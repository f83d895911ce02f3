/*
 * String codes for the currency option: no currency, one designated currency, or any currency.
 */
package kd.fi.gl.common;

public class AccountingCurrency
{
    /**
     * 无币别
     */
    public static final String NOCURRENCY_VALUE = "nocurrency";

    /**
     * 指定币别
     */
    public static final String DESCURRENCY_VALUE = "descurrency";

    /**
     * 任意币别
     */
    public static final String ALLCURRENCY_VALUE = "allcurrency";
}
