/*
 * Keeps the expiredate and businessnum columns of voucher entries consistent with each row's
 * account. For rows whose account has accheck set, the columns are shown and enabled, and a date
 * is filled in. Otherwise both values are cleared and the cells disabled. The date comes either
 * from the previous row, when auto-fill is on, or from the VoucherExpireDateOption parser applied
 * to the voucher header. The other helpers re-derive or clamp dates when the voucher date changes
 * and tell VoucherEditDateChangedHelper whether a prompt is needed.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.util.GLUtil;

public class VoucherEditExpireDateHelper {

    private VoucherEditExpireDateHelper() {

    }

    /**
     * 处理到期日
     */
    protected static void handleExpireDate(int rowIndex, DynamicObject rowAccount, IDataModel voucherEditModel, IFormView voucherEditView) {
        // A row without an account is left unchanged.
        if (Objects.isNull(rowAccount)) {
            return;
        }
        if (rowAccount.getBoolean("accheck")) {
            VoucherEditVisibleHelper.setVisibleAndWidth(voucherEditView, 5, true, "expiredate", "businessnum");
            voucherEditView.setEnable(true, rowIndex, "expiredate", "businessnum");

            DynamicObject autoFillSetting = VoucherEditArgHelper.getAutoFillSetting(voucherEditModel);
            boolean isAutoFill = autoFillSetting.getBoolean("expiredate");
            // Row 0 has no previous row. A null date on the previous row also falls through to the
            // setting-based date.
            if (isAutoFill && rowIndex != 0) {
                Date preDate = (Date) voucherEditModel.getValue("expiredate", rowIndex - 1);
                if (preDate != null) {
                    voucherEditModel.setValue("expiredate", preDate, rowIndex);
                    return;
                }
            }
            Optional<Date> expireDate = getExpireDateByVoucherSetting(rowAccount, voucherEditModel);
            // The Optional is present here because the account was already checked to have
            // accheck.
            voucherEditModel.setValue("expiredate", expireDate.get(), rowIndex);

        } else {
            // Both values are cleared before the cells are disabled, so no stale expiry data
            // remains on a row whose account has no accheck.
            voucherEditModel.setValue("expiredate", null, rowIndex);
            voucherEditModel.setValue("businessnum", null, rowIndex);

            voucherEditView.setEnable(false, rowIndex, "expiredate", "businessnum");
        }
    }

    /**
     * 获取 单据头 日期-> 到期日
     */
    protected static Optional<Date> getExpireDateByVoucherSetting(DynamicObject account, IDataModel voucherEditModel) {

        // Empty for a null account or one without accheck. Callers use this to skip rows.
        boolean accountCurrent = ((account == null) || !account.getBoolean("accheck")) ? false : true;
        if (!accountCurrent) {
            return Optional.empty();
        }
        VoucherExpireDateOption expireDateOption = VoucherEditArgHelper.getExpireDateOption(voucherEditModel.getDataEntity());
        return Optional.of(expireDateOption.getDateParser().apply(voucherEditModel.getDataEntity()));
    }

    /**
     * 凭证 日期变时，更新分录网格的到期日
     */
    protected static void afterChangeBizDate(Date newBizDate, IDataModel voucherEditModel) {
        DynamicObjectCollection entryEntityForModify = voucherEditModel.getEntryEntity("entries");
        for (DynamicObject entry : entryEntityForModify) {
            Date expireDate = entry.getDate("expiredate");
            if (null != expireDate && expireDate.compareTo(newBizDate) < 0) {
                voucherEditModel.setValue("expiredate", newBizDate, entry.getInt("seq") - 1);
            }
        }
    }

    /**
     * Rows whose account lacks accheck get an empty Optional and keep their current value.
     */
    protected static void refreshExpireDate(VoucherEditView voucherEditView) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IntStream.range(0, voucherEditView.getValueGetter().getEntryCount()).forEach(
            i -> getExpireDateByVoucherSetting(voucherEditView.getValueGetter().getAccount(i), model).ifPresent(
                newDate -> model.setValue("expiredate", newDate, i)));
    }

    /**
     * True only when the changed property is the one the expiry option derives from, and at least
     * one entry's account passes GLUtil.isAccheckAcct.
     */
    protected static boolean isSyncUpdateWhenDateChanged(VoucherEditView voucherEditView,
        String propertyName) {
        VoucherExpireDateOption expireDateOption = VoucherEditArgHelper.getExpireDateOption(voucherEditView.getVoucherEditModel().getDataEntity());
        if (!propertyName.equals(expireDateOption.getSrcProperty())) {
            return false;
        }
        return voucherEditView.getValueGetter().getVoucherEntries().stream().anyMatch(row -> GLUtil.isAccheckAcct(row.getDynamicObject("account")));
    }
}
