/*
 * Runs submit checks on vouchers, building on BaseVoucherValidator. For each voucher it takes a
 * lock keyed by org, book type and period, clears the shared message builder, and calls the
 * inherited validateHandle. The overrides here supply the status rule, which refuses C and D, and
 * the entry rules: account present and leaf, debit and credit not both set, assist dimensions
 * entered and valid, at least one entry, and debits equal to credits. The remaining overrides give
 * the batch framework a VoucherContext, the field list shared with VoucherSaveValidator, and
 * wrappers for rows, entities and entries.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.lock.IShareLock;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 凭证提交校验：状态（已审核、已作废不能提交）、期间、分录（科目须为明细、核算维度必录及有效、借贷不能同时有值）、借贷平衡
 */
public class VoucherSubmitValidator extends BaseVoucherValidator {

    /**
     * Supplied by the caller and handed to doLock for every voucher.
     */
    private final Map<String, IShareLock> locks;

    public VoucherSubmitValidator(Map<String, IShareLock> locks) {
        super();
        this.locks = locks;
        init();
        setOperationName(ResManager.loadKDString("提交", "VoucherSubmitValidator_0", GLApp.instance.oppluginModule()));
    }

    @Override
    public void validate() {
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject v = dataEntity.getDataEntity();
            // The lock is taken before any check on that voucher, keyed by its org, book type and
            // period.
            doLock(v.getLong("org_id"), v.getLong("booktype_id"), v.getLong("period_id"), locks);
            // The message builder is shared by all vouchers, so it is emptied before each one;
            // otherwise one voucher's messages would carry over to the next.
            getMsgBuilder().clear();
            validateHandle(dataEntity, statusMap);
        }
        // Clears the last voucher's messages so the builder is empty once validate returns.
        getMsgBuilder().clear();
    }

    @Override
    protected void baseValidate(DynamicObject v, Map<Long, String> statusMap) {
        // Only C and D are refused here; any other status, including none, passes this check.
        String status = statusMap.getOrDefault(v.getLong("id"), v.getString("billstatus"));
        if ("C".equals(status)) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("已审核的凭证不能提交。", "VoucherSubmitValidator_1", GLApp.instance.oppluginModule()));
        } else if ("D".equals(status)) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("已作废的凭证不能提交。", "VoucherSubmitValidator_2", GLApp.instance.oppluginModule()));
        }
    }

    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject v = dataEntity.getDataEntity();
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        int count = 0;
        // A null entry collection is walked as empty, which ends in the at-least-one-entry error.
        for (DynamicObject entry : entries == null ? new DynamicObjectCollection() : entries) {
            // Blank lines are neither counted nor added to the totals.
            if (VoucherUtils.isBlankLine(entry)) {
                continue;
            }
            count++;
            DynamicObject account = entry.getDynamicObject("account");
            int seq = entry.getInt("seq");
            if (account == null) {
                getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, "",
                        ResManager.loadKDString("科目不能为空", "VoucherSubmitValidator_3", GLApp.instance.oppluginModule())));
                // An entry with no account is reported and skipped, so its amounts stay out of the
                // balance totals; it still counts toward the entry total.
                continue;
            }
            String number = account.getString("number");
            BigDecimal dl = nvl(entry.getBigDecimal("debitlocal"));
            BigDecimal cl = nvl(entry.getBigDecimal("creditlocal"));
            // Amounts are added before the per-line checks, so a line reported for other errors
            // still counts in the balance.
            debit = debit.add(dl);
            credit = credit.add(cl);
            // Having both sides set is an error even on a balanced voucher, for example a line
            // with debit 10 and credit 10.
            if (dl.signum() != 0 && cl.signum() != 0) {
                getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, number,
                        ResManager.loadKDString("借方和贷方不能同时有值", "VoucherSubmitValidator_4", GLApp.instance.oppluginModule())));
            }
            if (!account.getBoolean("isleaf")) {
                getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, number,
                        ResManager.loadKDString("科目不是明细科目", "VoucherSubmitValidator_5", GLApp.instance.oppluginModule())));
            }
            // Assist dimension checks run only when the account cache holds the account's id; a
            // cache miss skips them without a message.
            AccountWrapper accountWrapper = getAccCache().get(account.getLong("id"));
            if (accountWrapper != null) {
                VchEntryWrapper entryWrapper = new VchEntryWrapper(entry, accountWrapper);
                getFlexValueValidateService().validateMustInput(accountWrapper, entryWrapper)
                        .ifPresent(msg -> getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, number, msg)));
                getFlexValueValidateService().validateAvailable(accountWrapper, entry)
                        .ifPresent(msg -> getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, number, msg)));
            }
        }
        if (count == 0) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSubmitValidator_6", GLApp.instance.oppluginModule()));
        }
        // compareTo ignores scale, so 100.00 and 100 count as equal; the noVerifyBal option turns
        // this check off. A debit total of 150 against a credit total of 120 produces the message
        // with both figures.
        if (!new VoucherOption(getOption()).noVerifyBal() && debit.compareTo(credit) != 0) {
            getMsgBuilder().appendErrorMsg(String.format(ResManager.loadKDString("借贷不平衡（借方%1$s，贷方%2$s）。", "VoucherSubmitValidator_7",
                    GLApp.instance.oppluginModule()), debit.toPlainString(), credit.toPlainString()));
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public Context buildContext() {
        return new VoucherContext(getOption());
    }

    @Override
    public String getDataSetSelect() {
        return VoucherSaveValidator.FIELDS;
    }

    @Override
    public RowWrapper wrapRow(Row row) {
        return new RowWrapper(row);
    }

    @Override
    public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        return new VchExtDataEntityWrapper(extendedDataEntity);
    }

    @Override
    public EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        // The account is taken from the row's account_id column; a cache miss leaves the wrapper
        // with a null account.
        return new VchEntryWrapper(entryDyn, getAccCache().get(entryDyn.getLong("account_id")));
    }
}
