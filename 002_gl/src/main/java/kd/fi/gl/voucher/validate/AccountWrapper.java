/*
 * Wraps an account and reads its flags once in the constructor: cash and profit-and-loss through
 * GLUtil, quantity accounting, category and measure unit group. The dimension collections come
 * from ItemWrapper. The fields are final, so later changes to the account object are not
 * reflected.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;

/**
 * 科目包装：现金类、损益类、数量核算、科目类别、计量单位组
 */
public class AccountWrapper extends ItemWrapper {

    private final boolean cash;
    private final boolean pl;
    private final boolean qty;
    private final String accountType;
    private final long measureUnitGroupId;

    public AccountWrapper(DynamicObject account) {
        super(account);
        this.cash = GLUtil.isCashAcct(account);
        this.pl = GLUtil.isPLAcct(account);
        this.qty = account.getBoolean("isqty");
        // Converted from the category id by AccountType.fromAccountTypeId.
        this.accountType = AccountType.fromAccountTypeId(account.getLong("accounttype_id"));
        this.measureUnitGroupId = account.getLong("measureunitgroup_id");
    }

    public boolean isCash() {
        return cash;
    }

    public boolean isPl() {
        return pl;
    }

    public boolean isQty() {
        return qty;
    }

    /**
     * The account category value (0 assets ... A-C budget).
     */
    public String getAccountType() {
        return accountType;
    }

    public long getMeasureUnitGroupId() {
        return measureUnitGroupId;
    }
}
