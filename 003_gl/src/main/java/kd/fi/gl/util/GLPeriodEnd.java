/*
 * Serializable value holders for period-end exchange adjustment. ExchangeRateWithValue carries one
 * rate's type, convert mode, value and precision. AdjExchRateLatest holds the latest rate chosen
 * for one currency, as built by GLAdjustExchangeRateUtil.getAdjustExchange, whose isEffcetdate
 * compares candidates by its effectdate. The outer class holds no state, and both nested classes
 * are static. The int constants are index codes that these classes do not read themselves.
 */
package kd.fi.gl.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 期末调汇计算结果
 */
public class GLPeriodEnd implements Serializable {
    /**
     * Changing a fixed serialVersionUID makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 702432441700604523L;

    public static class ExchangeRateWithValue implements Serializable {
        private static final long serialVersionUID = 1004959274680931028L;
        /**
         * A rate of 1 leaves amounts unchanged under either convert mode: 100 multiplied or
         * divided by 1 is 100. It is a shared static object, so calling setPresion on it changes
         * it for every user.
         */
        public static final ExchangeRateWithValue STANDARD_EXCHANGERATE = new ExchangeRateWithValue("1", "1", BigDecimal.ONE);
        public static final int GET_LOCAL_EXCHANGERATE_TABLE = 0; //获取本币汇率表
        public static final int GET_REPORTING_EXCHANGERATE_TABLE = 1; //获取记账本位币汇率表
        public static final int GET_ORIGINAL_CURRENCY = 2; //获取原币
        public static final int GET_LOCAL_CURRENCY = 3; //获取本币
        public static final int GET_REPORTING_CURRENCY = 4; //获取记账本位币
        public static final int GET_TIME = 5; //获取日期
        public static final int GET_PERIOD_BEGIN_DATE = 6; //获取期间开始日期
        public static final int GET_COMPANYID = 7; //获取公司
        public static final int END_OF_GET = 8; //取值结束
        //汇率类型：直接汇率(0) 或间接汇率（1)
        private String type;
        //折算算法：乘(0) 或除(1)
        private String convertMode;
        //汇率的值
        private BigDecimal value;
        //精度 不能小于币别中配置的汇率精度
        private int presion;

        /**
         * presion starts at 0 and must be set separately through setPresion.
         */
        public ExchangeRateWithValue(String t, String mode, BigDecimal val) {
            type = t;
            convertMode = mode;
            value = val;
        }

        public String getType() {
            return type;
        }

        public String getConvertMode() {
            return convertMode;
        }

        public BigDecimal getValue() {
            return value;
        }

        public int getPresion() {
            return presion;
        }

        /**
         * Nothing checks here that the value is at least the currency's configured rate precision,
         * so callers must ensure it.
         */
        public void setPresion(int presion) {
            this.presion = presion;
        }
    }

    public static class AdjExchRateLatest implements Serializable {
        private static final long serialVersionUID = -7075832025736569190L;
        /**
         * Codes 0 to 7 follow the field order from cyID through convertRatea, and 8 marks the end.
         */
        public static final int GET_CURRENCY_ID = 0; //获取币别id
        public static final int GET_CURRENCY_NUMBER = 1; //获取币别编码
        public static final int GET_CURRENCY_NAME = 2; //获取币别名称
        public static final int GET_EXCHRATETYPE = 3; //获取汇率类型
        public static final int GET_CONVERTMODE = 4; //获取折算方式
        public static final int GET_PRESCISION = 5; //获取精度
        public static final int GET_CONVERTRATE = 6; //获取本币一般汇率
        public static final int GET_CONVERTRATEA = 7; //获取本币核算汇率
        public static final int END_OF_GET = 8; //取值结束

        private long cyID; //currencyid
        private String cyNumber;
        private String cyName;
        private String exchRateType; // 汇率类型
        private String convertMode;  // 折算方式
        private int precision;       //  精度
        private BigDecimal convertRate; //本币一般汇率
        private BigDecimal convertRatea;  //本币核算汇率
        private Date effectdate; //生效日期

        /**
         * Precision is not a constructor argument, so it stays 0 until setPrecision is called.
         */
        public AdjExchRateLatest(long pcyID, String pcyNumber, String pcyName,
                                 String pexchRateType, String pconvertMode, BigDecimal pconvertRate,
                                 BigDecimal pconvertRatea, Date peffectdate) {
            cyID = pcyID;
            cyNumber = pcyNumber;
            cyName = pcyName;
            exchRateType = pexchRateType;
            convertMode = pconvertMode;
            convertRate = pconvertRate;
            convertRatea = pconvertRatea;
            effectdate = peffectdate;
        }

        public String getConvertMode() {
            return convertMode;
        }

        public BigDecimal getConvertRate() {
            return convertRate;
        }

        public BigDecimal getConvertRatea() {
            return convertRatea;
        }

        public long getCyID() {
            return cyID;
        }

        public String getCyName() {
            return cyName;
        }

        public String getCyNumber() {
            return cyNumber;
        }

        public String getExchRateType() {
            return exchRateType;
        }

        public int getPrecision() {
            return precision;
        }

        public void setConvertMode(String mode) {
            convertMode = mode;
        }

        public void setConvertRate(BigDecimal rate) {
            convertRate = rate;
        }

        public void setConvertRatea(BigDecimal rate) {
            convertRatea = rate;
        }

        public void setCyID(long id) {
            cyID = id;
        }

        public void setCyName(String name) {
            cyName = name;
        }

        public void setCyNumber(String number) {
            cyNumber = number;
        }

        public void setExchRateType(String exchRateType) {
            this.exchRateType = exchRateType;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }

        public Date getEffectdate() {
            return effectdate;
        }

        public void setEffectdate(Date effectdate) {
            this.effectdate = effectdate;
        }
    }
}
