/*
 * Keeps four running totals of local-currency debit and credit on the voucher entry form, split by
 * whether each row's account is of a budget type. Each total is stored as a plain string in the
 * view's cache manager under a key such as "budgetdebitlocal", and the same key is used as the
 * model field that shows it. onInit rebuilds the totals from zero over all rows, while onCreate,
 * onDelete and onUpdate read the cached total and apply a delta to it. A change of account is
 * turned into delete and create calls, so a row's amounts move between the budget pair and the
 * financial pair.
 */
package kd.fi.gl.formplugin.voucher.valuechange.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.enums.AccountingType;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.valuechange.IRowValueChangedListener;
import kd.fi.gl.formplugin.voucher.valuechange.annotation.CaptureField;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * 凭证录入界面汇总预算余额处理
 *
 */
public class VoucherBudgetHandler implements IRowValueChangedListener {
    /**
     * 汇总字段前缀
     */
    private static final String PREFIX_FINANCIAL = "financial";
    /**
     * Each prefix is joined to a captured amount key to form the cache key and model field, e.g.
     * "budget" + "creditlocal" gives "budgetcreditlocal".
     */
    private static final String PREFIX_BUDGET = "budget";

    /**
     * Adds the new row's debit and credit to the pair chosen by its account type. Nothing is added
     * when budget is off or the row has no account, so such rows never count in any total.
     */
    @Override
    public void onCreate(CreateRowEventArgs e) {
        if(!enableBudget(e.getVoucherEditView())){
            return;
        }
        DynamicObject rowDyn = e.getRowDyn();
        DynamicObject accountDyn = rowDyn.getDynamicObject("account");
        if (accountDyn == null) {
            return;
        }

        // Example: a budget-account row with debitlocal 100 and a cached "budgetdebitlocal" of
        // "250" writes 350 to both the cache and the model.
        if (isBudgetAccount(accountDyn)) {
            AmountAggregator.fromCache(e.getVoucherEditView(), "budgetdebitlocal")
                    .add(rowDyn.getBigDecimal("debitlocal"))
                    .updateCache()
                    .updateModel();
            AmountAggregator.fromCache(e.getVoucherEditView(), "budgetcreditlocal")
                    .add(rowDyn.getBigDecimal("creditlocal"))
                    .updateCache()
                    .updateModel();
        }
        else {
            AmountAggregator.fromCache(e.getVoucherEditView(), "financialdebitlocal")
                    .add(rowDyn.getBigDecimal("debitlocal"))
                    .updateCache()
                    .updateModel();
            AmountAggregator.fromCache(e.getVoucherEditView(), "financialcreditlocal")
                    .add(rowDyn.getBigDecimal("creditlocal"))
                    .updateCache()
                    .updateModel();
        }
    }

    /**
     * The visibility call runs before the budget check, so the tab is shown or hidden even when
     * the method then returns early.
     */
    @Override
    public void onInit(InitRowsEventArgs e) {
        VoucherEditView view = e.getVoucherEditView();
        e.getVoucherEditView().setBudgetVisiable();
        if(!e.getVoucherEditView().getValueGetter().isBudget() || CollectionUtils.isEmpty(e.getRowDataEntities())){
            return;
        }

        // create starts at zero and ignores the cache, so the totals are rebuilt from the rows
        // instead of being stacked on earlier values.
        AmountAggregator budgetDrAggregator = AmountAggregator.create(view, "budgetdebitlocal");
        AmountAggregator budgetCrAggregator = AmountAggregator.create(view, "budgetcreditlocal");
        AmountAggregator financialDrAggregator = AmountAggregator.create(view, "financialdebitlocal");
        AmountAggregator financialCrAggregator = AmountAggregator.create(view, "financialcreditlocal");
        for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
            DynamicObject rowDyn = rowDataEntity.getDataEntity();
            DynamicObject accountDyn = rowDyn.getDynamicObject("account");
            if (accountDyn == null) {
                continue;
            }
            if (isBudgetAccount(accountDyn)) {
                budgetDrAggregator.add(rowDyn.getBigDecimal("debitlocal"));
                budgetCrAggregator.add(rowDyn.getBigDecimal("creditlocal"));
                // Stamps each row's accountingtype to match the pair its amounts were added to.
                rowDyn.set("accountingtype", AccountingType.BUDGET.getValue());
            } else {
                financialDrAggregator.add(rowDyn.getBigDecimal("debitlocal"));
                financialCrAggregator.add(rowDyn.getBigDecimal("creditlocal"));
                rowDyn.set("accountingtype", AccountingType.FINANCIAL.getValue());
            }
        }
        // All four totals are written, including zero totals, so a value cached from an earlier
        // state is replaced.
        Stream.of(budgetDrAggregator,
                budgetCrAggregator,
                financialDrAggregator,
                financialCrAggregator)
                .forEach(aggregator -> aggregator.updateCache().updateModel());
    }

    /**
     * The delta path casts the old and new values to BigDecimal and so expects both to be
     * non-null. Book switches are handled before the budget check so that they take effect even
     * when budget is off.
     */
    @Override
    @CaptureField(fields = { "debitlocal", "creditlocal", "account", "book" })
    public void onUpdate(UpdateRowEventArgs e) {
        if ("book".equals(e.getPropKey())) {
            //切换账簿，清除预算页签数据
            erasureData(e.getVoucherEditView());
            return;
        }
        if(!enableBudget(e.getVoucherEditView())){
            return;
        }
        if(e.getPropKey().equals("account")){
            accountUpdate(e);
        }else{
            // The value getter already returns the row's current account here, because an account
            // change goes through accountUpdate instead.
            DynamicObject accountDyn = e.getVoucherEditView().getValueGetter().getAccount(e.getRowIndex());
            if(accountDyn == null) {
                return;
            }
            String prefix = isBudgetAccount(accountDyn)
                    ? PREFIX_BUDGET
                    : PREFIX_FINANCIAL;
            // Example: debitlocal changes from 80 to 50 on a budget row, so toAdd is -30 and
            // "budgetdebitlocal" moves from 300 to 270.
            BigDecimal toAdd = ((BigDecimal)e.getNewValue()).subtract((BigDecimal)e.getOldValue());
            AmountAggregator.fromCache(e.getVoucherEditView(), prefix + e.getPropKey())
                    .add(toAdd)
                    .updateCache()
                    .updateModel();
        }
    }

    /**
     * Mirrors onCreate by subtracting. The row passed in must still hold the account and amounts
     * that were added, which is why accountUpdate passes a clone that carries the old account.
     */
    @Override
    public void onDelete(DeleteRowEventArgs e) {
        if(!enableBudget(e.getVoucherEditView())){
            return;
        }
        DynamicObject rowDyn = e.getRowDyn();
        DynamicObject accountDyn = rowDyn.getDynamicObject("account");
        if (accountDyn == null) {
            return;
        }
        if (isBudgetAccount(accountDyn)) {
            AmountAggregator.fromCache(e.getVoucherEditView(), "budgetdebitlocal")
                    .subtract(rowDyn.getBigDecimal("debitlocal"))
                    .updateCache()
                    .updateModel();
            AmountAggregator.fromCache(e.getVoucherEditView(), "budgetcreditlocal")
                    .subtract(rowDyn.getBigDecimal("creditlocal"))
                    .updateCache()
                    .updateModel();
        } else {
            AmountAggregator.fromCache(e.getVoucherEditView(), "financialdebitlocal")
                    .subtract(rowDyn.getBigDecimal("debitlocal"))
                    .updateCache()
                    .updateModel();
            AmountAggregator.fromCache(e.getVoucherEditView(), "financialcreditlocal")
                    .subtract(rowDyn.getBigDecimal("creditlocal"))
                    .updateCache()
                    .updateModel();
        }
    }

    /**
     * Handles three cases: account set where there was none, which adds the row; account cleared,
     * which removes the row; and account replaced. A replacement within the same category returns
     * at once, because the amounts stay in the same pair.
     */
    private void accountUpdate(UpdateRowEventArgs e) {
        DynamicObject oldAccountDyn = (DynamicObject)e.getOldValue();
        DynamicObject newAccountDyn = (DynamicObject)e.getNewValue();
        VoucherEditView editView = e.getVoucherEditView();
        IDataModel model = editView.getVoucherEditModel();
        DynamicObject rowDyn = model.getEntryRowEntity("entries", e.getRowIndex());
        //新增行
        if(Objects.isNull(oldAccountDyn)){
            onCreate(new CreateRowEventArgs(editView, rowDyn, e.getRowIndex()));
            setAccountingType(editView, e.getRowIndex());
        //删除行
        }else if(Objects.isNull(newAccountDyn)){
            model.setValue("accountingtype", "");
            // The live row already holds the new account, so a clone with the old account restored
            // lets onDelete subtract from the right pair without changing the row itself.
            DynamicObject cloneRow = (DynamicObject)new CloneUtils(false, true).clone(rowDyn);
            cloneRow.set("account", oldAccountDyn);
            onDelete(new DeleteRowEventArgs(editView, cloneRow, e.getRowIndex()));
        //属性变化，即非预算与预算直接转换
        }else{
            if(isBudgetAccount(oldAccountDyn) == isBudgetAccount(newAccountDyn)){
                return;
            }
            setAccountingType(editView, e.getRowIndex());
            DynamicObject cloneRow = (DynamicObject)new CloneUtils(false, true).clone(rowDyn);
            cloneRow.set("account", oldAccountDyn);
            // Deleting with the old-account clone and then creating with the live row moves the
            // amounts. For example, debit 100 going from financial to budget lowers
            // "financialdebitlocal" by 100 and raises "budgetdebitlocal" by 100.
            onDelete(new DeleteRowEventArgs(editView, cloneRow, e.getRowIndex()));
            onCreate(new CreateRowEventArgs(editView, rowDyn, e.getRowIndex()));
        }
    }
    /**
     * 判断是否启用预算
     */
    private boolean enableBudget(VoucherEditView voucherEditView) {
        return voucherEditView.getValueGetter().isBudget();
    }

    /**
     * 以空分录重新初始化预算汇总
     * @param view
     */
    private void erasureData(VoucherEditView view) {
        onInit(new InitRowsEventArgs(view, Collections.emptyList()));
    }
    /**
     * 判断是否是预算科目，调用前请提前判断是否一定有account字段，否则会报错
     */
    private boolean isBudgetAccount(DynamicObject acctDyn){
        // The budget decision rests only on accounttype_id, as judged by AccountType.isBudgetType.
        return AccountType.isBudgetType(acctDyn.getLong("accounttype_id"));
    }
    /**
     * 设置核算类型
     */
    private void setAccountingType(VoucherEditView view, int rowIndex){
        // A row without an account gets an empty accountingtype rather than keeping a stale value.
        DynamicObject account = view.getValueGetter().getAccount(rowIndex);
        if(account == null){
            view.getVoucherEditModel().setValue("accountingtype", "", rowIndex);
            return;
        }
        view.getVoucherEditModel().setValue(
                "accountingtype",
                isBudgetAccount(account)? AccountingType.BUDGET.getValue() : AccountingType.FINANCIAL.getValue(),
                rowIndex);
    }
    /**
     * 用汇总字段进行汇总操作工具
     */
    private static class AmountAggregator{
        /**
         * The sum changes only in memory through add and subtract. Callers must call updateCache
         * and updateModel afterwards to persist the total and show it.
         */
        private final VoucherEditView voucherEditView;
        private final String sumKey;
        private BigDecimal sum;
        private AmountAggregator(VoucherEditView voucherEditView, String sumKey) {
            this.voucherEditView = voucherEditView;
            this.sumKey = sumKey;
        }
        private static AmountAggregator fromCache(VoucherEditView voucherEditView, String sumKey){
            AmountAggregator amountAggregator = new AmountAggregator(voucherEditView, sumKey);
            String amountStr = voucherEditView.getCacheManager().get(sumKey);
            // A missing cache entry counts as zero, so the first delta on a fresh form starts from
            // nothing.
            amountAggregator.sum = amountStr == null
                    ? BigDecimal.ZERO
                    : new BigDecimal(amountStr);
            return amountAggregator;
        }
        private static AmountAggregator create(VoucherEditView voucherEditView, String sumKey){
            AmountAggregator amountAggregator = new AmountAggregator(voucherEditView, sumKey);
            amountAggregator.sum = BigDecimal.ZERO;
            return amountAggregator;
        }
        private AmountAggregator add(BigDecimal toAdd){
            sum = sum.add(toAdd);
            return this;
        }
        private AmountAggregator subtract(BigDecimal toSubtract){
            sum = sum.subtract(toSubtract);
            return this;
        }
        private AmountAggregator updateCache(){
            // toPlainString avoids exponent notation, so the string always parses back through new
            // BigDecimal in fromCache.
            voucherEditView.getCacheManager().set(sumKey, sum.toPlainString());
            return this;
        }
        private AmountAggregator updateModel(){
            voucherEditView.getVoucherEditModel()
                    .setValue(sumKey, sum);
            return this;
        }
    }
}
