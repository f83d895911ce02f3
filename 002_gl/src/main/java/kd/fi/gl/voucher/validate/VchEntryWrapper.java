/*
 * Wraps one voucher entry so validators can read its account, its local and original debit and
 * credit amounts, and its main and supplementary cash flow items and amounts through typed
 * getters. Every amount getter goes through amount, which turns a missing value into zero, so
 * callers can add and compare without null checks.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 凭证分录包装：科目、借贷方金额、现金流量项目及金额
 */
public class VchEntryWrapper extends EntryWrapper {

    private final AccountWrapper account;

    public VchEntryWrapper(DynamicObject entry, AccountWrapper account) {
        super(entry);
        this.account = account;
    }

    public VchEntryWrapper(DynamicObject entry) {
        // The AccountWrapper is built from the entry's own account reference, so an entry with no
        // account gets a null account and getAccount returns null.
        this(entry, entry.getDynamicObject("account") == null ? null : new AccountWrapper(entry.getDynamicObject("account")));
    }

    public AccountWrapper getAccount() {
        return account;
    }

    public BigDecimal getDebitLocAmt() {
        return amount("debitlocal");
    }

    public BigDecimal getCreditLocAmt() {
        return amount("creditlocal");
    }

    public BigDecimal getDebitOriAmt() {
        return amount("debitori");
    }

    public BigDecimal getCreditOriAmt() {
        return amount("creditori");
    }

    public BigDecimal getMainCfAmt() {
        return amount("maincfamount");
    }

    public BigDecimal getSuppCfAmt() {
        return amount("suppcfamount");
    }

    public DynWrapper getMainCfItem() {
        return getDynWrapper("maincfitem");
    }

    public DynWrapper getSuppCfItem() {
        return getDynWrapper("suppcfitem");
    }

    private BigDecimal amount(String key) {
        BigDecimal value = getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
