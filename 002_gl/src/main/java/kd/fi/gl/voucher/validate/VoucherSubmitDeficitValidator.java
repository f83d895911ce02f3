/*
 * Checks, on submit, whether vouchers would drive a cash account below zero. For each voucher
 * whose org parameter turns the check on, it nets local debit minus credit per account master id
 * across the entries. It then adds the end balance stored for that account in the voucher's period
 * and reports each negative result. The report is either a blocking error or a warning added to
 * the list shared with the caller.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.CurrentDeficit;
import kd.fi.gl.common.SystemParamControl;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 科目赤字校验：现金类科目在凭证期间的期末余额加上本凭证发生额为负（与余额方向相反）时，
 * 按组织参数 currentdeficit 提示（1，记入提示列表，不影响提交）或不允许提交（2）
 */
public class VoucherSubmitDeficitValidator extends AbstractValidator {

    /**
     * Owned by the caller, which receives warnings here rather than through addErrorMessage, so a
     * warning does not fail the voucher.
     */
    private final List<ValidationErrorInfo> errorInfos;

    public VoucherSubmitDeficitValidator(List<ValidationErrorInfo> errorInfos) {
        this.errorInfos = errorInfos;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject v = dataEntity.getDataEntity();
            long orgId = v.getLong("org_id");
            Object control = SystemParamHelper.getObjectParam(SystemParamControl.CURRENT_DEFICIT, orgId);
            // An unset parameter counts as no control, and such vouchers are skipped along with
            // those that have no entry collection.
            String mode = control == null ? CurrentDeficit.NOT_CONTROL : control.toString();
            if (CurrentDeficit.NOT_CONTROL.equals(mode) || v.getDynamicObjectCollection("entries") == null) {
                continue;
            }
            Map<Long, BigDecimal> amounts = new HashMap<>(4);
            Map<Long, String> numbers = new HashMap<>(4);
            for (DynamicObject entry : v.getDynamicObjectCollection("entries")) {
                DynamicObject account = entry.getDynamicObject("account");
                if (account != null && GLUtil.isCashAcct(account)) {
                    long masterId = account.getLong("masterid");
                    BigDecimal amount = nvl(entry.getBigDecimal("debitlocal")).subtract(nvl(entry.getBigDecimal("creditlocal")));
                    // Entries on one master account are summed: a debit of 50 on one line and a
                    // credit of 80 on another give -30 for that account.
                    amounts.merge(masterId, amount, BigDecimal::add);
                    // If entries share a master id, the last number seen is the one used in the
                    // message.
                    numbers.put(masterId, account.getString("number"));
                }
            }
            for (Map.Entry<Long, BigDecimal> amount : amounts.entrySet()) {
                BigDecimal end = endBalance(orgId, v.getLong("booktype_id"), v.getLong("period_id"), amount.getKey()).add(amount.getValue());
                // Zero is allowed; only a strictly negative total is reported. For example, a
                // balance of 20 plus a change of -30 gives -10, which is reported.
                if (end.signum() >= 0) {
                    continue;
                }
                String msg = String.format(ResManager.loadKDString("科目%1$s出现赤字，余额为%2$s。", "VoucherSubmitDeficitValidator_0",
                        GLApp.instance.oppluginModule()), numbers.get(amount.getKey()), end.toPlainString());
                if (CurrentDeficit.NOT_ALLOW_SUBMIT.equals(mode)) {
                    addErrorMessage(dataEntity, msg);
                } else {
                    // Any mode other than NOT_CONTROL and NOT_ALLOW_SUBMIT lands here as a
                    // warning-level entry in the shared list.
                    errorInfos.add(new ValidationErrorInfo("", dataEntity, "Error001", "", msg, ErrorLevel.Warning));
                }
            }
        }
    }

    private static BigDecimal endBalance(long orgId, long bookTypeId, long periodId, long accountMasterId) {
        BigDecimal end = BigDecimal.ZERO;
        // Matches balance rows whose range covers the period, starting at or before it and ending
        // after it, for this org, book type and account.
        QFilter filter = new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId).and("account", "=", accountMasterId)
                .and("period", "<=", periodId).and("endperiod", ">", periodId);
        // Sums endlocal over every matching row, so several rows for one account add up, and no
        // rows give zero.
        for (DynamicObject bal : QueryServiceHelper.query("gl_balance", "endlocal", filter.toArray())) {
            end = end.add(nvl(bal.getBigDecimal("endlocal")));
        }
        return end;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
