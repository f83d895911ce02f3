package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class QuantityAmountCalculator {
    /**
     * <ul>
     *     <li>quantity, price, amount 如果任意一个为空，返回 true
     *     <li>如果 quantity 和 price 都为 0，返回 true
     *     <li>如果 quantity*price 四舍五入到 amount 的精度后为 0，则 amount 为 0 时返回 true，否则返回 false
     *     <li>如果 quantity*price 四舍五入后不为 0 且 amount=0, 返回 false
     *     <li>如果 abs=true 且 quantity*price 的绝对值==amount 的绝对值 或者 amount/quantity 的绝对值==price 的绝对值 或者 amount/price 的绝对值==quantity 的绝对值 ,返回true
     *     <li>如果 abs=false 且 quantity*price==amount  或者 amount/quantity==price 或者 amount/price==quantity ,返回true
     *     <li>其它情况返回 false
     * </ul>
     *
     *
     * @param quantity 数量
     * @param quantityPrecision 数量精度，例如 2 表示保留小数点后两位
     * @param price 价格
     * @param pricePrecision 价格精度
     * @param amount 金额
     * @param amountPrecision 金额精度
     * @param abs 是否在绝对值水平上比较
     * @return 数量、单价、金额是否一致
     */
    public static boolean consistencyCheck(BigDecimal quantity, int quantityPrecision, BigDecimal price, int pricePrecision, BigDecimal amount, int amountPrecision, boolean abs){
        if(quantity==null || price==null || amount==null){
            return true;
        }
        if(quantity.signum()==0 && price.signum()==0){
            return true;
        }
        // The product is rounded to amount precision before comparing, e.g. 3 × 3.335 = 10.005
        // becomes 10.01 at precision 2.
        BigDecimal multiply = price.multiply(quantity).setScale(amountPrecision,RoundingMode.HALF_UP);
        if(multiply.signum()==0){
            // A product that rounds to zero only agrees with a zero amount.
            return amount.signum()==0;
        }
        if(amount.signum()==0){
            // The zero-amount case is handled first, so divisions below never see a zero amount.
            return false;
        }

        if(abs){
            return multiply.abs().compareTo(amount.abs())==0
                    || amount.divide(quantity,pricePrecision,RoundingMode.HALF_UP).abs().compareTo(price.abs())==0
                    || amount.divide(price,quantityPrecision,RoundingMode.HALF_UP).abs().compareTo(quantity.abs())==0;
        }else {
            return multiply.compareTo(amount)==0
                    || amount.divide(quantity,pricePrecision,RoundingMode.HALF_UP).compareTo(price)==0
                    || amount.divide(price,quantityPrecision,RoundingMode.HALF_UP).compareTo(quantity)==0;
        }
    }
}
