/*
 * Builds the counterpart voucher entries for one destination row of an amortization task. build
 * must run first to store the shared task info and the destination row from the parameter map.
 * generateEntry then looks up that row's pre-summed amounts by its destrowid and adds one voucher
 * entry per summary key, with the task's abstract, the destination currency, the destination
 * direction and a rate derived from the amount pair.
 */
package kd.fi.gl.finalprocessing.amort.dest;

import java.math.BigDecimal;
import java.util.Map;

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
 * @Description 摊销源子任务中目标对方分录信息
 *
 */
public class DestEntryGenerator implements IEntryGenerator {
    protected AmortGenVchInfo amortInfo;
    protected DynamicObject destRow;


    @Override
    public void generateEntry(VoucherInfo voucherInfo) {
        //根据摊销行id汇总
        String rowId = destRow.getString("destrowid");
        // The lookup expects the destination table to hold this row id; each tuple keeps the
        // original amount first and the local amount second.
        Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> entryMap = amortInfo.getDestDetailInfoTable().get(rowId);
        entryMap.entrySet().forEach(entry -> {
            VoucherEntryInfo voucherEntry = voucherInfo.createNewEntry();
            voucherEntry.setDesc(amortInfo.getVoucherAbstract());
            voucherEntry.loadAmountInfo(transDetailRow2AmountInfo(entry));
        });

    }

    /**
     * 这里粒度已经上升到本位币级别，本位币+核算维度+辅助核算
     */
    private AmountInfo transDetailRow2AmountInfo(Map.Entry<AmortRowKey, Tuple<BigDecimal, BigDecimal>> entry) {

        AmortRowKey key = entry.getKey();
        Tuple<BigDecimal, BigDecimal> amount = entry.getValue();

        // Currency comes from the destination row, not the key, so all entries made for one row
        // share it.
        return new AmountInfo.Builder().assgrpId(key.getAssgrpId())
                .accountId(key.getAccountId())
                .currencyId(destRow.getLong(GLField.id_("destcurrency")))
                .oriAmount(amount.item1)
                .locAmount(amount.item2)
                .rate(getRateCalculator().calRate(amount.item1, amount.item2, 4))
                .dc(amortInfo.getDestDc())
                .comAssistIdMap(key.getComAssistIdMap())
                .build();
    }

    @Override
    public IEntryGenerator build(Map<String, Object> paramMap) {
        // Both keys should hold these types; a value of another type fails the cast here.
        amortInfo = (AmortGenVchInfo) paramMap.get("amortInfo");
        destRow = (DynamicObject) paramMap.get("destRow");
        return this;
    }

    /**
     * @return 系数； 默认为1
     */
    public BigDecimal getCoefficient() {
        return BigDecimal.ONE;
    }

    /**
     * Each call asks the rate service again, converting the destination currency to the base
     * currency as of the current period end.
     */
    @Override
    public IRateCalculator getRateCalculator() {
        // 表内折算汇率
        return RateServiceHelper.getRateType(destRow.getLong(GLField.id_("destcurrency")), amortInfo.getBaseCurrencyId(), amortInfo.getCurPeriodEndDate()).getRateCalculator();
    }

}
