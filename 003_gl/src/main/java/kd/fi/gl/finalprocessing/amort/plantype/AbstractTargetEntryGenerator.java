/*
 * Base generator for the target side of an amortization voucher. After build stores the shared
 * task info and the target row, generateEntry keeps only detail rows whose detailrowid equals the
 * row's targetrowid and turns each into one voucher entry. Each amount comes from the target
 * summary table, keyed by account, assistant group and numbered extra-assist ids, and is scaled by
 * getCoefficient, which subclasses may override. Currency and rate follow the target row's
 * currency, and direction follows the task's target direction.
 */
package kd.fi.gl.finalprocessing.amort.plantype;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.info.AmortRowKey;
import kd.fi.gl.voucher.carryover.genentry.IEntryGenerator;

/**
 * @Description 摊销目标分录生成器基类
 *
 */
public abstract class AbstractTargetEntryGenerator implements IEntryGenerator {
    protected AmortGenVchInfo amortInfo;
    protected DynamicObject targetRow;

    @Override
    public IEntryGenerator build(Map<String, Object> paramMap) {
        amortInfo = (AmortGenVchInfo) paramMap.get("amortInfo");
        targetRow = (DynamicObject) paramMap.get("targetRow");
        return this;
    }

    @Override
    public void generateEntry(VoucherInfo voucherInfo) {
        String rowId = targetRow.getString("targetrowid");
        // getRateCalculator runs inside map, so the rate type is fetched once for every matching
        // detail row.
        amortInfo.getDetailEntry().stream().filter(detailRow -> detailRow.getString("detailrowid").equals(rowId))
                .map(detailRow -> transDetailRow2AmountInfo(detailRow, getRateCalculator()))
        .forEach(detailAmountInfo -> {
            VoucherEntryInfo voucherEntry = voucherInfo.createNewEntry();
            voucherEntry.setDesc(amortInfo.getVoucherAbstract());
            voucherEntry.loadAmountInfo(detailAmountInfo);
        });
    }

    /**
     * @param detailRow 明细行
     * @param rateCalculator 汇率计算器
     * @return 明细行对应的汇总金额信息（粒度为目标币别，核算维度，辅助核算）乘以系数
     */

    protected AmountInfo transDetailRow2AmountInfo(DynamicObject detailRow, IRateCalculator rateCalculator) {
        BigDecimal coefficient = getCoefficient();
        // 辅助核算多个数
        int comAssistCount = amortInfo.getComAssistCount();
        Map<Integer, Long> comAssistIdMap = new HashMap<>(8);
        // Fields are read as detailcomassist1 up to the task's count; with a count of 2, keys 1
        // and 2 hold detailcomassist1 and detailcomassist2, and the lookup below succeeds only if
        // this key matches how the summary table was filled.
        for (int i = 1; i <= comAssistCount; i++) {
            comAssistIdMap.put(i, detailRow.getLong("detailcomassist" + i));
        }

        // 这里汇总粒度为目标币别，核算维度，辅助核算
        Tuple<BigDecimal, BigDecimal> amountTuple = amortInfo.getTargetDetailInfoTable()
                .get(new AmortRowKey(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), comAssistIdMap));

        // A missing key makes requireNonNull throw; with a summed original of 100, local of 700
        // and coefficient 1, the entry gets 100 and 700.
        BigDecimal toAmortOriForNow = Objects.requireNonNull(amountTuple).item1.multiply(coefficient);
        BigDecimal toAmortLocForNow = Objects.requireNonNull(amountTuple).item2.multiply(coefficient);


        // 原币待摊金额=汇总原币金额 * 系数
        // 本位币待摊金额=汇总本位币金额 * 系数



        return new AmountInfo.Builder()
                .assgrpId(detailRow.getLong("detailassgrp"))
                .accountId(detailRow.getLong("detailaccount"))
                .currencyId(targetRow.getLong(GLField.id_("targetcurrency")))
                .oriAmount(toAmortOriForNow)
                .locAmount(toAmortLocForNow)
                .rate(rateCalculator.calRate(toAmortOriForNow, toAmortLocForNow, 4))
                .dc(amortInfo.getTargetDc())
                .comAssistIdMap(comAssistIdMap)
                .build();

    }

    /**
     * @return 系数 默认为1
     */
    public BigDecimal getCoefficient() {
        // One leaves the summed amounts unchanged.
        return BigDecimal.ONE;
    }

    /**
     * Converts from the target row's currency to the base currency as of the current period end
     * date.
     */
    @Override
    public IRateCalculator getRateCalculator() {
        // 表内折算汇率
        return RateServiceHelper.getRateType(targetRow.getLong(GLField.id_("targetcurrency")),
                amortInfo.getBaseCurrencyId(), amortInfo.getCurPeriodEndDate()).getRateCalculator();
    }

}
