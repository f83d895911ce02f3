package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 摊销方案编辑界面
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    private static final String KEY_POLICY_ENTRY = "policies";

    private static final String KEY_DEST_ENTRY = "destaccounts";

    private static final String KEY_AMORT_TYPE = "amortstyle";

    private static final String KEY_AMORT_TOTAL_AMOUNT = "totalamount";

    private static final String KEY_PERIOD_USED_AMOUNT = "amortamount";

    private static final String KEY_PLAN_PERIOD = "planperiod";

    private static final String KEY_PERIOD_AMOUNT = "periodamortamount";

    private static final String KEY_START_PERIOD = "startperiod";

    private static final String KEY_ACCT_BOOK = "accountbooks";

    private static final String KEY_ORG = "org";

    private static final String KEY_SAFE_AMOUNT_LOCAL = "targetlocal";

    private static final String KEY_CUR_AMORT_AMOUNT = "curamortamount";

    private static final String KEY_RATE = "rate";

    private static final String KEY_START_DATE = "begindate";

    private static final String KEY_END_DATE = "enddate";

    private static final String KEY_AMOUNT = "amount";

    private static final String KEY_STATUS = "status";

    private static final String KEY_DEST_CURRENCY = "destcurrency";

    private static final String KEY_PLAN_AMOUNT = "planamount";

    private static final String KEY_DEST_RATIO = "destratio";

    private static final String KEY_DEST_LOCAL = "destlocal";

    private static final String KEY_TARGET_CURRENCY = "targetcurrency";

    private static final String KEY_POLICY_RATIO = "policiesratio";

    private static final String KEY_POLICY_PERIOD = "period";

    //100
    private BigDecimal oneHundred = new BigDecimal(100);

    /**
     * @Description 无自定义摊销校验
     */
    private boolean noCustomAmortCheck(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        BigDecimal total = BigDecimal.ZERO;

        //摊销期间与摊销比例和
        List<Long> list = new ArrayList<>();
        DynamicObjectCollection collection = model.getEntryEntity(KEY_POLICY_ENTRY);

        for (DynamicObject dyn : collection) {
            // The first repeated period stops the check and cancels the operation.
            long periodId = dyn.getLong(KEY_POLICY_PERIOD + "_id");
            if (list.contains(periodId)) {
                getView().showTipNotification(ResManager.loadKDString("摊销期间不能重复", "VoucherAmortSchemeEdit_22", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
            list.add(periodId);

            BigDecimal val = dyn.getBigDecimal(KEY_POLICY_RATIO);
            if (val != null) {
                total = total.add(val);
            }
        }

        // Null ratios count as zero. Only a total above 100 is rejected; a total below 100 passes.
        if (total.compareTo(oneHundred) > 0) {
            getView().showTipNotification(ResManager.loadKDString("摊销期间比例和不能超过100", "VoucherAmortSchemeEdit_27", "fi-gl-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }

        //按日期摊销且状态为进行中
        if (AmortStyle.DATE.getValue().equals(model.getValue(KEY_AMORT_TYPE).toString()) && "2".equals(model.getValue(KEY_STATUS))) {
            // Only the first policy row's period end date is compared. The scheme end date must be
            // set on this path.
            Date dateEnd = (Date) model.getValue(KEY_END_DATE);
            DynamicObjectCollection policies = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_POLICY_ENTRY);
            if (policies.size() > 0) {
                DynamicObject perid = (DynamicObject) policies.get(0);
                Date lastEndDate = perid.getDynamicObject(KEY_POLICY_PERIOD).getDate("enddate");
                if (dateEnd.before(lastEndDate)) {
                    getView().showTipNotification(ResManager.loadKDString("进行中的方案结束日期不能早于已摊销期间最后一天。", "VoucherAmortSchemeEdit_68", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @Description 比较两条分录的科目、币别与辅助核算是否相同
     */
    private boolean compareEntry(DynamicObject entry1, DynamicObject entry2, String accountField, String currencyField,
                                 String rowidField) {
        boolean result = false;
        // Rows with the same seq are the same row, so a row never matches itself. Only different
        // rows with equal account, currency and assist values count as a match.
        int seq1 = entry1.getInt("seq");
        int seq2 = entry2.getInt("seq");
        if (seq1 != seq2) {
            Long account1 = entry1.getLong(accountField);
            Long account2 = entry2.getLong(accountField);
            if (account1.equals(account2)) {
                Long currency1 = entry1.getLong(currencyField);
                Long currency2 = entry2.getLong(currencyField);
                if (currency1.equals(currency2)) {
                    String rowid1 = entry1.getString(rowidField);
                    String rowid2 = entry2.getString(rowidField);
                    // 比较辅助核算
                    if (compareAssgrp(rowid1, rowid2)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @Description 比较辅助核算信息
     */
    private boolean compareAssgrp(String rowid1, String rowid2) {
        Map<String, Set<Object>> entries1 = getAssgrpValue(rowid1);
        Map<String, Set<Object>> entries2 = getAssgrpValue(rowid2);
        // Both sides must resolve to assist data with the same number of dimensions. If either
        // side has none, the result is false, even when both have none.
        if (entries1 != null && entries2 != null && entries1.size() == entries2.size()) {
            for (Map.Entry<String, Set<Object>> entry1 : entries1.entrySet()) {
                Set<Object> vals1 = entry1.getValue();
                Set<Object> vals2 = entries2.get(entry1.getKey());
                // Each dimension must exist on both sides with value sets of equal size. Every
                // value on this side must also appear on the other; order does not matter.
                if (vals2 == null || vals1.size() != vals2.size()) {
                    return false;
                }
                for (Object val1 : vals1) {
                    if (!(vals2.contains(val1))) {
                        return false;
                    }
                }
            }
        } else {
            if (entries1 == null && entries2 == null) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * The page cache string is read first. Only if it yields nothing is the org's
     * gl_finalprocess_assgrp record for this row id loaded, and the first hit is used. Dimensions
     * with a null value are dropped. Returns null when neither source gives data.
     */
    private Map<String, Set<Object>> getAssgrpValue(String cachekey) {
        IPageCache cache = this.getPageCache();
        String cacheStr = cache.get(cachekey);
        DynamicObject expDyn = null;
        if (StringUtils.isNotBlank(cacheStr)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            expDyn = GlFormUtil.fromDynamicString(cacheStr, entityType);
        }
        if (expDyn == null) {
            IDataModel model = this.getModel();

            QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
            //辅助核算行
            QFilter fassgrpRow = new QFilter("assgrprow", "=", cachekey);

            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp", new QFilter[]{forg, fassgrpRow});
            if (!loadFromCache.isEmpty()) {
                expDyn = loadFromCache.values().iterator().next();
            }
        }
        if (expDyn != null) {
            FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(expDyn.getDynamicObjectCollection("entryentity"));
            if (finalProcessAssgrp != null) {
                return finalProcessAssgrp.getFlex2values().entrySet().stream().filter(x -> x.getValue() != null).collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().getValues()));
            }
        }
        return null;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged before closing, so edits made here raise no save prompt.
        this.getModel().setDataChanged(false);
    }

    /**
     * @Description 目标金额变更时，改变目标本币
     */
    private void changeTargetLocalByTargetAmount(BigDecimal newVal, int rowIndex) {
        IDataModel model = this.getModel();
        PlanType value = getPlanType(rowIndex);
        if (PlanType.ENDLOCAL == value) {
            // For end-local plans the local amount comes from the balance calculation, and the new
            // amount is not used.
            getBalanceAmount(rowIndex);
            return;

        } else {
            //其他摊销方案：目标金额*汇率
            BigDecimal rate = (BigDecimal) model.getValue(KEY_RATE, rowIndex);
            // The row's rate must be non-null here.
            model.setValue(KEY_SAFE_AMOUNT_LOCAL, newVal.multiply(rate), rowIndex);
        }
    }


    /**
     * @Description 目标币别变更，改变目标本币
     */
    private void changeTargetAmountByTargetCurrency(long oldId, long newId, int rowIndex) {
        IDataModel model = this.getModel();
        BigDecimal targetAmountVal = (BigDecimal) model.getValue(KEY_PLAN_AMOUNT, rowIndex);
        //获取汇率
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        //取系统日期
        Date newDate = new Date();
        BigDecimal newRate = BigDecimal.ONE;
        // Clearing the currency restores the old one. The rate stays 1, so local equals the plan
        // amount.
        if (newId == 0 && oldId != 0) {
            //币别清空时，恢复之前币别
            model.setValue(KEY_TARGET_CURRENCY, oldId);

        } else {
            if (newId != baseCurrencyId) {
                //获取汇率
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, newId, baseCurrencyId, newDate);
            }
        }
        BigDecimal targetLoc = null;
        // With no rate found, the target local amount is cleared to null.
        if (newRate != null) {
            targetLoc = targetAmountVal.multiply(newRate);
        }
        model.setValue(KEY_SAFE_AMOUNT_LOCAL, targetLoc, rowIndex);
    }

    /**
     * @Description 自动计算各期摊销金额
     *                  各期摊销金额=(摊销总金额-已摊销金额)/计划摊销期间
     */
    private void changePeriodAmortAmount() {
        IDataModel model = this.getModel();
        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        // Only styles "1" and "3" derive the period amount; other styles leave it as entered.
        if ("1".equals(amortTypeVal) || "3".equals(amortTypeVal)) {
            BigDecimal total = (BigDecimal) model.getValue(KEY_AMORT_TOTAL_AMOUNT);
            total = total != null ? total : BigDecimal.ZERO;
            BigDecimal amortAmountVal = (BigDecimal) model.getValue(KEY_PERIOD_USED_AMOUNT);
            amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
            BigDecimal periodCount = (BigDecimal) model.getValue(KEY_PLAN_PERIOD);
            // Plan period must be non-null here.
            if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
                // The result takes the scale of the already-amortized amount. If that amount is
                // null, ZERO has scale 0 and the result rounds to whole units, e.g. total 1000,
                // used 0, 3 periods → 333. With used 100.00 the result is (1000 - 100.00) / 3 =
                // 300.00.
                BigDecimal periodAmount = (total.subtract(amortAmountVal)).divide(periodCount, amortAmountVal.scale(), RoundingMode.HALF_UP);
                model.setValue(KEY_PERIOD_AMOUNT, periodAmount);

            } else {
                // With zero or negative periods the whole total becomes the period amount, and the
                // already-amortized amount is ignored.
                model.setValue(KEY_PERIOD_AMOUNT, total);
            }
        }
    }

    /**
     * @Description 设置当期摊销金额
     */
    private void setCurAmortAmount() {
        IDataModel model = this.getModel();

        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        // The current-period amount is only computed for style "3".
        if (!"3".equals(amortTypeVal)) {
            return;
        }
        long orgId = (long) model.getValue(KEY_ORG + "_id");
        long bookTypeId = (long) model.getValue(KEY_ACCT_BOOK + "_id");

        Date dateBegin = (Date) this.getModel().getValue(KEY_START_DATE);
        Date dateEnd = (Date) this.getModel().getValue(KEY_END_DATE);

        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null || dateEnd == null || dateBegin == null) {
            return;
        }
        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
        if (KEY_START_PERIOD == null || endPeriod == null) {
            return;
        }

        Long curPeriodId = bookInfo.getCurPeriodId();
        Long endPeriodId = endPeriod.getLong("id");
        // The scheme ends in the current period. With status "3" that period's policy amount is
        // used, and if no policy row matches, the value is left unchanged. Any other status takes
        // everything not yet amortized.
        if (curPeriodId.equals(endPeriodId)) {
            //结束期间为当前期间
            String status = (String) this.getModel().getValue(KEY_STATUS);
            if ("3".equals(status)) {
                DynamicObjectCollection policys = this.getModel().getEntryEntity(KEY_POLICY_ENTRY);
                for (DynamicObject policy : policys) {
                    DynamicObject period = policy.getDynamicObject(KEY_POLICY_PERIOD);
                    if (period != null) {
                        Long periodId = period.getLong("id");
                        if (periodId.equals(curPeriodId)) {
                            //根据期间拿摊销金额
                            model.setValue(KEY_CUR_AMORT_AMOUNT, policy.getBigDecimal(KEY_AMOUNT));
                            return;
                        }
                    }
                }
                return;
            } else {
                //直接拿总金额-已摊销金额
                BigDecimal total = (BigDecimal) model.getValue(KEY_AMORT_TOTAL_AMOUNT);
                total = total != null ? total : BigDecimal.ZERO;
                BigDecimal amortAmountVal = (BigDecimal) model.getValue(KEY_PERIOD_USED_AMOUNT);
                amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                BigDecimal unAmortAmountVal = total.subtract(amortAmountVal);
                model.setValue(KEY_CUR_AMORT_AMOUNT, unAmortAmountVal);
            }

        } else {
            BigDecimal periodAmt = (BigDecimal) model.getValue(KEY_PERIOD_AMOUNT);

            //查询当前期间可摊销期间
            BigDecimal curAmortPeriod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(orgId, bookTypeId, dateBegin, dateEnd, (BigDecimal) getModel().getValue(KEY_PLAN_PERIOD));
            //当期摊销金额 = 每期摊销金额*当前期间摊销期间个数
            model.setValue(KEY_CUR_AMORT_AMOUNT, periodAmt.multiply(curAmortPeriod));
        }
    }

    /**
     * @Description 改变目标分录币别或比例，改变目标金额与本币
     */
    private void changeDestAmountByCurrencyOrRaio(int rowIndex) {
        IDataModel model = this.getModel();

        //获取汇率
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();

        //取系统日期
        Date newDate = new Date();
        BigDecimal newRate = BigDecimal.ONE;
        long currencyId = (long) model.getValue(KEY_DEST_CURRENCY + "_id", rowIndex);

        if (currencyId == 0) {
            return;
        }
        if (currencyId != baseCurrencyId) {
            //获取汇率
            newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
        }

        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        //当期摊销金额
        BigDecimal periodAmountVal = "3".equals(amortTypeVal) ? (BigDecimal) model.getValue(KEY_CUR_AMORT_AMOUNT) : (BigDecimal) model.getValue(KEY_PERIOD_AMOUNT);

        // With no rate, the row's currency is cleared and its amounts are recomputed as zero at
        // rate 1.
        if (newRate == null) {
            getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
            model.setValue(KEY_DEST_CURRENCY, null, rowIndex);
            periodAmountVal = BigDecimal.ZERO;
            newRate = BigDecimal.ONE;
        }
        // When debit and credit directions are consistent, the amount is negated before splitting.
        if (isDirectionConsistent()) {
            //借贷方向一致
            periodAmountVal = periodAmountVal.multiply(new BigDecimal(-1));
        }
        int entryCount = model.getEntryRowCount(KEY_DEST_ENTRY);
        BigDecimal destAmountVal = BigDecimal.ZERO, destLocalVal = BigDecimal.ZERO;
        // Only the last row can absorb the residue; every other row takes its plain ratio share.
        if (rowIndex + 1 == entryCount) {
            //是最后一行，
            DynamicObjectCollection coll = model.getEntryEntity(KEY_DEST_ENTRY);
            BigDecimal ratioCount = BigDecimal.ZERO;
            BigDecimal destLocalCount = BigDecimal.ZERO;
            int index = 0;
            for (DynamicObject row : coll) {
                BigDecimal ratio = row.getBigDecimal(KEY_DEST_RATIO);
                ratioCount = ratioCount.add(ratio);
                if (index == rowIndex) {
                    continue;
                }
                BigDecimal localVal = row.getBigDecimal(KEY_DEST_LOCAL);
                destLocalCount = destLocalCount.add(localVal);
                index++;
            }

            if (oneHundred.compareTo(ratioCount) == 0) {
                //目标本币=各期摊销金额-(其他科目本币和)
                destLocalVal = periodAmountVal.subtract(destLocalCount);
                // The rate is rounded to 4 places before dividing, and the result is kept to 4
                // places. E.g. local 700, rate 7.12345 → 7.1235 → 98.2663.
                destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);

            } else {
                BigDecimal ratio = (BigDecimal) model.getValue(KEY_DEST_RATIO, rowIndex);
                // Dividing by 100 always terminates, so the unscaled divide cannot throw. E.g.
                // ratio 25 → 0.25; period 400 → local 100.
                destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
                destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
            }

        } else {
            BigDecimal ratio = (BigDecimal) model.getValue(KEY_DEST_RATIO, rowIndex);
            destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
            destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
        }
        changeRatioOrAmount(rowIndex, destAmountVal, destLocalVal);
    }

    /**
     * @Description 各期摊销金额改变时，按比例改变目标金额与本币
     */
    private void changeDestAmountByPeriodAmount() {
        IDataModel model = this.getModel();

        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        // Style "3" splits the current-period amount per row elsewhere, so this bulk split is
        // skipped for it.
        if ("3".equals(amortTypeVal)) {
            return;
        }

        BigDecimal periodAmount = (BigDecimal) model.getValue(KEY_PERIOD_AMOUNT);
        if (isDirectionConsistent()) {
            //借贷方向一致
            periodAmount = periodAmount.multiply(new BigDecimal(-1));
        }

        DynamicObjectCollection destColl = model.getEntryEntity(KEY_DEST_ENTRY);
        //获取汇率
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        //取系统日期
        Date newDate = new Date();

        BigDecimal localCount = BigDecimal.ZERO;
        int entrySize = destColl.size();

        BigDecimal destAmountVal = BigDecimal.ZERO, destLocalVal = BigDecimal.ZERO;
        BigDecimal destRatioVal = BigDecimal.ZERO;

        for (int i = 0; i < entrySize; i++) {
            DynamicObject rowDyn = destColl.get(i);
            DynamicObject currencyDyn = rowDyn.getDynamicObject(KEY_DEST_CURRENCY);
            // Rows without a currency are skipped entirely. Their ratio is not added to the
            // running sum and their amounts are not rewritten.
            if (currencyDyn == null) {
                continue;
            }
            long currencyId = currencyDyn.getLong("id");
            int amtPrecision = currencyDyn.getInt("amtprecision");
            BigDecimal ratio;
            // A null ratio counts as zero. The ratio is kept as a fraction, so 100% is compared
            // against 1 below.
            ratio = rowDyn.getBigDecimal(KEY_DEST_RATIO) == null ? BigDecimal.ZERO : rowDyn.getBigDecimal(KEY_DEST_RATIO).divide(oneHundred);
            BigDecimal rateVal = BigDecimal.ONE;
            if (baseCurrencyId != currencyId) {
                //本位币币别与币别不一致,拿汇率
                rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
            }
            // With no rate, the header target currency is reset to 0. The period amount becomes
            // zero for this row and every later row, while earlier rows keep their values.
            if (rateVal == null) {
                getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
                model.setValue(KEY_TARGET_CURRENCY, 0L);
                periodAmount = BigDecimal.ZERO;
                rateVal = BigDecimal.ZERO;
            }
            destRatioVal = destRatioVal.add(ratio);
            // 100% is checked on the running sum including this row. E.g. 10.00 at
            // 33.33/33.33/33.34: 3.33 + 3.33, then the last row gets 10.00 - 6.66 = 3.34.
            if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
                //最后一行且比例和总数100%，目标本币=各期摊销金额-(其他科目金额和)
                destLocalVal = periodAmount.subtract(localCount);
                destAmountVal = destLocalVal.multiply(rateVal);

            } else {
                // Non-last rows are rounded to the currency's amount precision, and their local
                // amounts accumulate for the last row. The residue row is not rounded.
                destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP);
                destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, RoundingMode.HALF_UP);
                localCount = localCount.add(destLocalVal);
            }
            changeRatioOrAmount(i, destAmountVal, destLocalVal);
        }
    }

}
