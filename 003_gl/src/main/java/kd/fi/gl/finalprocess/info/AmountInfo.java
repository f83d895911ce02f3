/*
 * Holds one accounting amount line: account, dimension group, currency, unit, local and original
 * amounts, rate, debit or credit direction and quantity. Instances come from the nested Builder,
 * the seven-argument constructor or the setters, and can be sign-flipped or scaled in place.
 * BalanceInfo.update reads dc, locAmount, oriAmount and qty from it to accumulate totals.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class AmountInfo {

    /**
     * 科目
     */
    private Long accountId;
    /**
     * 核算维度组合
     */
    private Long assgrpId;
    /**
     * 币别
     */
    private Long crrencyId;
    /**
     * 计量单位
     */
    private Long unitId;
    /**
     * 本位币金额
     */
    private BigDecimal locAmount = BigDecimal.ZERO;
    /**
     * 原币金额
     */
    private BigDecimal oriAmount = BigDecimal.ZERO;
    /**
     * 汇率
     */
    private BigDecimal rate = BigDecimal.ONE;
    /**
     * 借贷方向 1.借 -1.贷
     */
    private String dc;
    /**
     * 数量
     */
    private BigDecimal qty = BigDecimal.ZERO;
    /**
     * 损益类型
     */
    private String plType;

    /**
     * Defaults to zero; negate and multiplyPercent leave it unchanged, as they do rate.
     */
    private BigDecimal price = BigDecimal.ZERO;

    /** 默认计量单位为0L*/
    private Long measureUnitID = 0l;

    /**
     * Created empty, so getComAssistIdMap returns null only if a setter or builder passes null.
     */
    private Map<Integer,Long> comAssistIdMap = new HashMap<>();

    /**
     * Leaves every field at its declared default: zero amounts and quantity, rate one, measure
     * unit 0L, null ids and dc.
     */
    public AmountInfo() {
    }

    /**
     * Parses dc as a number and negates it, so "1" becomes "-1" and "-1" becomes "1", then negates
     * amounts and quantity; a null dc makes the BigDecimal constructor throw NullPointerException.
     * Example: dc "1", locAmount 100 becomes dc "-1", locAmount -100, which BalanceInfo.update
     * still counts as +100 toward endLocalSum.
     */
    public void switchDcAndNegate() {
        this.dc = new BigDecimal(dc).negate().toString();
        negate();
    }

    /**
     * Flips the sign of original amount, local amount and quantity only; dc, rate and price keep
     * their values.
     */
    public void negate() {
        this.oriAmount = oriAmount.negate();
        this.locAmount = locAmount.negate();
        this.qty = qty.negate();
    }

    /**
     * Multiplies each value by percent and rounds half-up to its own scale. Example: locAmount
     * 333.33, percent 0.5, locScale 2 gives 166.665, rounded to 166.67. A negative qtyScale leaves
     * qty untouched.
     */
    public void multiplyPercent(BigDecimal percent,int locScale,int oriScale,int qtyScale){

        setLocAmount(getLocAmount().multiply(percent).setScale(locScale,RoundingMode.HALF_UP));
        setOriAmount(getOriAmount().multiply(percent).setScale(oriScale,RoundingMode.HALF_UP));
        if(qtyScale >= 0){ // 数量精度为负时不处理数量
            setQty(getQty().multiply(percent).setScale(qtyScale,RoundingMode.HALF_UP));
        }
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Long getCrrencyId() {
        return crrencyId;
    }

    public void setCrrencyId(Long crrencyId) {
        this.crrencyId = crrencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getLocAmount() {
        return locAmount;
    }

    public void setLocAmount(BigDecimal locAmount) {
        this.locAmount = locAmount;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = oriAmount;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getPlType() {
        return plType;
    }

    public void setPlType(String plType) {
        this.plType = plType;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getMeasureUnitID() {
        return measureUnitID;
    }

    /**
     * A null argument is stored as 0L so the field stays non-null; Builder.measureUnitId stores
     * its argument as given.
     */
    public void setMeasureUnitID(Long measureUnitID) {
        if(measureUnitID == null){
            this.measureUnitID = 0L;
        }else {
            this.measureUnitID = measureUnitID;
        }
    }

    public Map<Integer, Long> getComAssistIdMap() {
        return comAssistIdMap;
    }

    /**
     * Stores the passed map itself, so later changes made through the caller's reference show
     * here.
     */
    public void setComAssistIdMap(Map<Integer, Long> comAssistIdMap) {
        this.comAssistIdMap = comAssistIdMap;
    }

    @Override
    public String toString() {
        return "AmountInfo{" + "accountId=" + accountId + ", assgrpId=" + assgrpId + ", crrencyId=" + crrencyId +
            ", unitId=" + unitId + ", locAmount=" + locAmount + ", oriAmount=" + oriAmount + ", rate=" + rate +
            ", dc='" + dc + '\'' + ", qty=" + qty + ", plType='" + plType + '\'' + ", price=" + price +
            ", measureUnitID=" + measureUnitID + ", comAssistIdMap = " + comAssistIdMap + '}';
    }

    /**
     * Joins toString of each element, each followed by a newline; an empty iterable gives an empty
     * string.
     */
    public static String displayInfos(Iterable<AmountInfo> itr) {
        StringBuilder res = new StringBuilder();
        for (AmountInfo amount : itr) {
            res.append(amount.toString()).append("\n");
        }
        return res.toString();
    }

    /**
     * Copies each builder field; the comAssistIdMap reference is shared, so instances from
     * repeated build calls on one builder share one map.
     */
    public AmountInfo(Builder builder) {
        accountId = builder.accountId;
        assgrpId = builder.assgrpId;
        crrencyId = builder.crrencyId;
        unitId = builder.unitId;
        locAmount = builder.locAmount;
        oriAmount = builder.oriAmount;
        rate = builder.rate;
        dc = builder.dc;
        qty = builder.qty;
        plType = builder.plType;
        price = builder.price;
        measureUnitID = builder.measureUnitID;
        comAssistIdMap = builder.comAssistIdMap;
    }

    /**
     * Fields not taken here keep their declared defaults: unitId null, qty and price zero, plType
     * null, measureUnitID 0L and an empty map.
     */
    public AmountInfo(Long accountId, Long assgrpId, Long crrencyId, BigDecimal locAmount, BigDecimal oriAmount,
        BigDecimal rate, String dc) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.crrencyId = crrencyId;
        this.locAmount = locAmount;
        this.oriAmount = oriAmount;
        this.rate = rate;
        this.dc = dc;
    }

    /**
     * Builder defaults match AmountInfo's own, so unset builder fields give the same values as the
     * no-argument constructor.
     */
    public static class Builder {
        private Long accountId;
        private Long assgrpId;
        private Long crrencyId;
        private Long unitId;
        private BigDecimal locAmount = BigDecimal.ZERO;
        private BigDecimal oriAmount = BigDecimal.ZERO;
        private BigDecimal rate = BigDecimal.ONE;
        private String dc;
        private BigDecimal qty = BigDecimal.ZERO;
        private String plType;
        private BigDecimal price = BigDecimal.ZERO;
        private Long measureUnitID = 0l;
        private Map<Integer,Long> comAssistIdMap = new HashMap<>();

        public Builder() {
        }

        public Builder accountId(Long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder assgrpId(Long assgrpId) {
            this.assgrpId = assgrpId;
            return this;
        }

        /**
         * The builder method is named currencyId while the stored field and the AmountInfo getter
         * keep the spelling crrencyId.
         */
        public Builder currencyId(Long currencyId) {
            this.crrencyId = currencyId;
            return this;
        }

        public Builder unitId(Long unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder locAmount(BigDecimal locAmount) {
            this.locAmount = locAmount;
            return this;
        }

        public Builder oriAmount(BigDecimal oriAmount) {
            this.oriAmount = oriAmount;
            return this;
        }

        public Builder rate(BigDecimal rate) {
            this.rate = rate;
            return this;
        }

        public Builder dc(String dc) {
            this.dc = dc;
            return this;
        }

        public Builder qty(BigDecimal qty) {
            this.qty = qty;
            return this;
        }

        public Builder plType(String plType) {
            this.plType = plType;
            return this;
        }

        public Builder price(BigDecimal price){
            this.price = price;
            return this;
        }

        public Builder measureUnitId(Long measureUnitID){
            this.measureUnitID = measureUnitID;
            return this;
        }

        public Builder comAssistIdMap(Map<Integer,Long> comAssistIdMap){
            this.comAssistIdMap = comAssistIdMap;
            return this;
        }

        /**
         * Each call returns a new AmountInfo from the builder's current values, so one builder can
         * be reused with changed fields between calls.
         */
        public AmountInfo build() {
            return new AmountInfo(this);
        }
    }
}
