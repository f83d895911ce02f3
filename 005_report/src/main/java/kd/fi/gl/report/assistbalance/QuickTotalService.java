/*
 * Accumulates amount rows per AssistSubtotalKey and then derives one total row per currency id
 * from them. Whether original-currency amounts are skipped while merging is fixed at construction
 * from the shared AssistBalanceContext: they are skipped when currency grouping is disabled.
 */
package kd.fi.gl.report.assistbalance;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;

/**
 * 按小计维度累积金额，并按币别计算合计行
 */
public class QuickTotalService {
    private static final Log LOG = LogFactory.getLog(QuickTotalService.class);

    private Map<AssistSubtotalKey, AssistBalanceAmountRow> dimensionBalances;
    private final MulOrgQPRpt qParam;
    private final Boolean isSkipOriginCurrency;

    public QuickTotalService(MulOrgQPRpt qParam) {
        this.dimensionBalances = new HashMap<>(128);
        this.qParam = qParam;
        this.isSkipOriginCurrency = !AssistBalanceContext.get().getIsEnableCurrencyGroup();
    }

    public void accept(AssistSubtotalKey subtotalKey,
            AssistBalanceAmountRow balanceRow) {
        // The first row for a key is stored as passed, without a copy, and each later row for that
        // key is merged into that same object.
        AssistBalanceAmountRow existBalance = dimensionBalances.get(subtotalKey);
        if (null == existBalance) {
            dimensionBalances.put(subtotalKey, balanceRow);
        } else {
            existBalance.merge(balanceRow, isSkipOriginCurrency);
        }
    }

    public Map<Long, AssistBalanceAmountRow> calculatedTotal() {

        Map<Long, AssistBalanceAmountRow> result = new HashMap<>(8);
        for (Map.Entry<AssistSubtotalKey, AssistBalanceAmountRow> entry : dimensionBalances.entrySet()) {
            AssistSubtotalKey subtotalKey = entry.getKey();
            AssistBalanceAmountRow amountRow = entry.getValue();
            // 不按借贷方向显示时，按金额方向调整
            if (!qParam.isShowDataByDC()) {
                amountRow.autoAdjustByAmountDc();
            }
            // 按币别分组合计
            Long currency = subtotalKey.getCurrencyId();
            AssistBalanceAmountRow total = result.get(currency);
            if (null == total) {
                try {
                    // The first row for a currency is cloned, zeroed and merged back, so the total
                    // and later merges go into the clone rather than into the dimension row.
                    AssistBalanceAmountRow cloneAmount = amountRow.clone();
                    cloneAmount.resetToZero();
                    cloneAmount.merge(amountRow, isSkipOriginCurrency);
                    result.put(currency, cloneAmount);
                } catch (Exception e) {
                    // Shouldn't reach here.
                    throw new KDBizException(GLErrorCode.BIZ_ERR);
                }
            } else {
                total.merge(amountRow, isSkipOriginCurrency);
            }
        }

        return result;
    }

    public Map<AssistSubtotalKey, AssistBalanceAmountRow> getDimensionBalances() {
        return dimensionBalances;
    }

    /**
     * Returns the number of distinct subtotal keys, not a sum of amounts.
     */
    public int getTotalComposeAmount() {
        return dimensionBalances.size();
    }

    public void clear() {
        this.dimensionBalances.clear();
    }

}
