/*
 * Splits voucher entries and interface rows into two summary groups by whether the entry's account
 * type is a budget property, as judged by AccountType.isBudgetProp. Both calc overloads build a
 * new BudgetSumKey from that one flag. Because equals and hashCode compare only the flag, all
 * budget entries share one group and all other entries share the other. getDescription supplies
 * the localized label for each group.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * 按预算科目、财务科目区分汇总维度
 */
public class BudgetSumKeyCalc implements ISumKeyCalc<BudgetSumKeyCalc.BudgetSumKey> {


    @Override
    public BudgetSumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return new BudgetSumKey(AccountType.isBudgetProp(entryWrapper.getAccount().getAccountType()));
    }

    @Override
    public BudgetSumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return new BudgetSumKey(AccountType.isBudgetProp(rowWrapper.getAccount().getAccountType()));
    }

    public static class BudgetSumKey implements ISumKey {
        boolean isBudget;

        public BudgetSumKey(boolean isBudget) {
            this.isBudget = isBudget;
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            // The resource keys BudgetSumKeyCalc_1 and BudgetSumKeyCalc_0 select the budget and
            // the financial label, both loaded from the opplugin module's resources.
            return isBudget
                    ? ResManager.loadKDString("预算科目下", "BudgetSumKeyCalc_1", GLApp.instance.oppluginModule())
                    : ResManager.loadKDString("财务科目下", "BudgetSumKeyCalc_0", GLApp.instance.oppluginModule());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BudgetSumKey that = (BudgetSumKey) o;
            return isBudget == that.isBudget;
        }

        @Override
        public int hashCode() {
            // The hash agrees with equals: the only two possible keys hash to 1 and 0, so a hash
            // map built on these keys holds at most two groups.
            return isBudget ? 1 : 0;
        }
    }
}
