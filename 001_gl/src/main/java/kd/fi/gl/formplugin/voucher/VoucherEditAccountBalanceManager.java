/*
 * Keeps a running total for each account and direction while voucher rows are edited. The totals
 * are stored in the page cache under "local-bal-key" as a JSON map from "number:direction" to an
 * amount string. Each amount change subtracts the old value, adds the new one, and shows the total
 * in the "curbal" label rounded to the local currency's amount precision. The debit and credit
 * wrappers then caption "curlab" when the total is non-zero. Nothing is updated while an
 * account-change flag is cached or when the row has no account.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.constant.basedata.CurrencyConstant;

public class VoucherEditAccountBalanceManager {
    /**
     * While this cache key holds a non-blank value, balance updates are skipped and return zero.
     */
    private static final String ACCT_CHANGE = "acct-change";
    private static final String BALKEY = "local-bal-key";
    private static final String CURLAB = "curlab";
    private static final String CURBAL = "curbal";

    protected VoucherEditAccountBalanceManager() {
    }

    protected void updateAccountDebitBalance(VoucherEditView voucherEditView, int rowIndex, BigDecimal oldAmount, BigDecimal newAmount)
    {
        BigDecimal debit = this.updateAccountBalance(voucherEditView, rowIndex, "debit", oldAmount, newAmount);
        // A zero total leaves the caption as it was, so the label may still show the previous
        // direction.
        if (debit.compareTo(BigDecimal.ZERO) != 0)
            voucherEditView.getLabelManager().setLableText(CURLAB, ResManager.loadKDString("当前科目借方合计：", "VoucherEditAccountBalanceManager_0", "fi-gl-formplugin", new Object[0]));
    }

    protected void updateAccountCreditBalance(VoucherEditView voucherEditView, int rowIndex, BigDecimal oldAmount, BigDecimal newAmount)
    {
        BigDecimal credit = this.updateAccountBalance(voucherEditView, rowIndex, "credit", oldAmount, newAmount);
        if (credit.compareTo(BigDecimal.ZERO) != 0)
            voucherEditView.getLabelManager().setLableText(CURLAB, ResManager.loadKDString("当前科目贷方合计：", "VoucherEditAccountBalanceManager_1", "fi-gl-formplugin", new Object[0]));
    }

    private BigDecimal updateAccountBalance(VoucherEditView voucherEditView, final int rowIndex, final String dc, BigDecimal oldAmount, BigDecimal newAmount)
    {
        String accountChangeCacheValue = voucherEditView.getCacheManager().get(ACCT_CHANGE);
        // Returning zero also stops the caller from changing the caption.
        if (StringUtils.isNotBlank(accountChangeCacheValue)) return BigDecimal.ZERO;
        DynamicObject account = voucherEditView.getValueGetter().getAccount(rowIndex);
        if (account == null) return BigDecimal.ZERO;
        String accountNumbver = account.getString("number");
        String balCacheValue = voucherEditView.getCacheManager().get(BALKEY);
        Map<String, Object> balCache;
        if (StringUtils.isNotBlank(balCacheValue))
            balCache = SerializationUtils.fromJsonString(balCacheValue, Map.class);
        else
            balCache = new HashMap<>(16);
        // Null amounts count as zero, so clearing a cell subtracts its old value.
        oldAmount = oldAmount == null ? BigDecimal.ZERO : oldAmount;
        newAmount = newAmount == null ? BigDecimal.ZERO : newAmount;
        // The key combines account number and direction, for example "1001:debit", so debit and
        // credit totals stay apart.
        String key = accountNumbver + ':' + dc;
        BigDecimal amt;
        // With a cached total of 100, old 30 and new 50, the result is 100 - 30 + 50 = 120; for an
        // uncached key the old amount is ignored and the total is simply the new amount.
        if (balCache.containsKey(key)) {
            amt = new BigDecimal(balCache.get(key).toString());
            amt = amt.subtract(oldAmount).add(newAmount);
        } else
            amt = newAmount;
        // Stored as a string so the decimal value survives the JSON round trip without float
        // conversion.
        balCache.put(key, amt.toString());
        voucherEditView.getCacheManager().set(BALKEY, SerializationUtils.toJsonString(balCache));
        DynamicObject loaclCurrency = voucherEditView.getValueGetter().getLoaclCurrency();
        // The label uses the local currency's amount scale, for example 2 decimal places.
        int amtprecision = loaclCurrency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
        voucherEditView.getLabelManager().setLableText(CURBAL, voucherEditView.getUserFormatter().formatAmount(amt, "", amtprecision));

        return amt;
    }
}
