/*
 * Produces a pair of voucher entries that move one cached balance amount out of an account in the
 * source period and into the version of the same account master in the search period. build must
 * run before generateEntry: it reads the context from the parameter map, loads the balance's
 * AmountInfo, then sets up the rate calculator and both accounts. Both entries use the same
 * mutable amountInfo one after the other, so the trans-out entry must be written before the
 * trans-in entry, as generateEntry does.
 */
package kd.fi.gl.voucher.carryover.genentry;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.carryover.utils.CarryOverCacheManager;

public class CarryOverEntryGeneratorImpl implements IEntryGenerator {
    protected AmountInfo amountInfo;
    protected BalanceCarryOverContext carryOverContext;
    protected DynamicObject transInAccountDyn;
    protected DynamicObject transOutAccountDyn;
    protected IRateCalculator rateCalculator;

    @Override
    public void generateEntry(VoucherInfo voucherInfo) {
        generateTransOutEntry(voucherInfo);
        generateTransInEntry(voucherInfo);
    }

    @Override
    public IEntryGenerator build(Map<String, Object> paramMap) {
        // The map must hold a BalanceCarryOverContext under this key; a missing value fails on the
        // next line, and a value of another type fails the cast.
        carryOverContext = (BalanceCarryOverContext) paramMap.get("carryOverContext");
        amountInfo = CarryOverCacheManager.getAmountInfo(carryOverContext.getBalanceId());
        // Must come after carryOverContext is set, because getRateCalculator reads currencies and
        // the search period from it.
        rateCalculator = getRateCalculator();
        initAccounts();
        return this;
    }

    protected void initAccounts() {
        long org = carryOverContext.getOrgId();
        long accMasterId = carryOverContext.getAccountMasterId();
        long startPeriod = carryOverContext.getPeriodId();
        long searchPeriodId = carryOverContext.getSearchPeriodId();
        // Both lookups use the same account master, so trans-in gets the account version for the
        // search period and trans-out gets the version for the start period.
        transInAccountDyn = CarryOverCacheManager.getAccount(org, accMasterId, searchPeriodId);
        transOutAccountDyn = CarryOverCacheManager.getAccount(org, accMasterId, startPeriod);
    }

    protected void generateTransOutEntry(VoucherInfo voucherInfo) {
        VoucherEntryInfo newEntry = voucherInfo.createNewEntry();
        newEntry.setDesc(voucherInfo.getDesc());
        amountInfo.setAccountId(transOutAccountDyn.getLong("id"));
        fillExpireDate(newEntry, transOutAccountDyn);

        // After the sign flip, a positive original amount goes through switchDcAndNegate. For
        // example, an original amount of -100 becomes 100 and is then switched, while 100 becomes
        // -100 and is loaded as it is.
        amountInfo.negate();
        if (amountInfo.getOriAmount().compareTo(BigDecimal.ZERO) > 0) {
            amountInfo.switchDcAndNegate();
        }
        newEntry.loadAmountInfo(amountInfo, rateCalculator);
    }

    private void generateTransInEntry(VoucherInfo voucherInfo) {
        VoucherEntryInfo newEntry = voucherInfo.createNewEntry();
        newEntry.setDesc(voucherInfo.getDesc());
        amountInfo.setAccountId(transInAccountDyn.getLong("id"));
        fillExpireDate(newEntry, transInAccountDyn);

        // Reuses the amountInfo left by the trans-out step, so the account, assist group and sign
        // here all build on that state.
        amountInfo.setAssgrpId(generateTransInAssgrp());
        // Flips the sign left by the trans-out step, so the two entries carry opposite amounts.
        amountInfo.negate();
        newEntry.loadAmountInfo(amountInfo, rateCalculator);
    }

    private void fillExpireDate(VoucherEntryInfo newEntry, DynamicObject accountDyn) {
        // An expiry date is set only for accounts that isAccheckAcct accepts, and it is always the
        // end date of the search period, even for the trans-out entry.
        if (GLUtil.isAccheckAcct(accountDyn)) {
            newEntry.setExpireDate(BalanceCarryOverUtils.getEndDate(carryOverContext.getSearchPeriodId()));
        }
    }

    private Long generateTransInAssgrp() {
        // 结转到期间的 assgrp：补充新增的辅助核算默认值，移除已删除的辅助核算
        Long oldAssgrpId = amountInfo.getAssgrpId();
        AssistDifferentMsgContext differentFlexs = carryOverContext.getAssistDifferentMsg();
        // An assist group id of 0 means there are no assist values, so it starts from an empty
        // object instead of loading cached values.
        JSONObject jsonObject = oldAssgrpId == 0
                ? new JSONObject() : JSONObject.parseObject(CarryOverCacheManager.getAssvals(oldAssgrpId));
        // New required assists and new tree leaf assists get their default values, and put
        // overwrites any value already held under the same key.
        Stream.of(differentFlexs.getAddMustInputAssists(), differentFlexs.getTreeBaseAddLeaf())
                .flatMap(Collection::stream)
                .forEach(flex -> jsonObject.put(flex, CarryOverCacheManager.getDefaultVal(flex)));
        // Deletions run after the additions, so a key that is in both an add list and the delete
        // list ends up removed.
        differentFlexs.getDeleteAssists()
                .forEach(jsonObject::remove);
        // 获取 assgrp
        Set<Long> hgs = FinalProcessAssgrp.create(jsonObject.toJSONString()).getHgIds();
        // Returns 0 when no group id comes back; if there are several, the one picked depends on
        // the set's iteration order.
        return hgs.isEmpty() ? Long.valueOf(0L) : hgs.toArray(new Long[0])[0];
    }

    /**
     * 因为是结转到期间末，因此这里使用期间末作为时间查询汇率
     */
    @Override
    public IRateCalculator getRateCalculator() {
        // The rate type is looked up for the foreign-to-local currency pair as of the end date of
        // the search period.
        return RateServiceHelper.getRateType(carryOverContext.getCurrencyId(),
                        carryOverContext.getLocalCurrencyId(),
                        BalanceCarryOverUtils.getEndDate(carryOverContext.getSearchPeriodId()))
                .getRateCalculator();
    }
}
