package kd.fi.gl.common;

/**
 * 外币报价
 */

public class ForeignCurrencyQuoteprice {
    /**
     * 1- 中间价
     */
    public static final String MIDDLE_PRICE_VALUE = "1";
    /**
    * 2- 买入价
    */
    public static final String BUY_PRICE_VALUE = "2";
    /**
    * 3- 卖出价
    */
    public static final String SELL_PRICE_VALUE = "3";
}
