/*
 * Validates vouchers before cancellation, adding errors to those that may not be cancelled. For
 * each voucher it checks, in order, that the period is not closed, the account book is not
 * disabled, and the record still exists. It then requires status "B" and rejects the voucher if
 * any gl_cfnotice or gl_acnotice row with checkstatus "1" refers to it. Vouchers passing every
 * check are collected, and VoucherUtils.isReciprocal examines their ids in one batch. Any returned
 * id receives one more error.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证作废校验器
 */
public class VoucherCancelValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setOperationName(ResManager.loadKDString("凭证作废", "VoucherCancelValidator_0",
            "fi-gl-opplugin", new Object[0]));
    }

    @Override
    public void validate() {

        // Statuses read from the database by voucher id, used both to detect deleted records and
        // as the preferred status source.
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
        List<Long> ids = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            DynamicObject book =
                BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"),
                    "gl_accountbook");
            Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
            Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
            List<Long> opPeriod =
                GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
            // Same closed-period rule as the other voucher validators. A voucher whose period id
            // is below the book's current period id fails unless that period appears in the open
            // list from GLUtil.
            if ((vchPeriodId < curPeriodId) && !opPeriod.contains(vchPeriodId)) {
                this.addMessage(entity,
                    ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。",
                        "VoucherCancelValidator_1", "fi-gl-opplugin", new Object[0]),
                    ErrorLevel.Error);
            } else {
                String enable = book.getString("enable");
                if ("0".equals(enable)) {
                    this.addMessage(entity,
                        ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherCancelValidator_2",
                            "fi-gl-opplugin", new Object[0]),
                        ErrorLevel.Error);
                } else {
                    if (voucher.getDataEntityState().getFromDatabase()
                        && !map.containsKey(voucher.getLong("id"))) {
                        this.addErrorMessage(entity,
                            ResManager.loadKDString("该条数据不存在，可能被删除了",
                                "VoucherCancelValidator_3", "fi-gl-opplugin", new Object[0]));
                    } else {
                        // Falls back to the entity's own billstatus when the database has no row
                        // for this id.
                        String status = map.get(voucher.getLong("id")) != null
                            ? map.get(voucher.getLong("id"))
                            : voucher.getString("billstatus");
                        // 判断是否已提交
                        if (checkStatus(status)) {
                            this.addErrorMessage(entity,
                                ResManager.loadKDString("已提交凭证才允许作废。",
                                    "VoucherCancelValidator_4", "fi-gl-opplugin", new Object[0]));
                        } else {
                            // 凭证作废前，检查是否存在已经勾稽的通知单，若存在则不允许作废。
                            if (checkNotice(voucher.getLong("id"))) {
                                this.addErrorMessage(entity,
                                    ResManager.loadKDString("该凭证存在已经勾稽的通知单，不允许作废！",
                                        "VoucherCancelValidator_5", "fi-gl-opplugin", new Object[0]));
                            } else {
                                // Only vouchers with no earlier error get here, so the write-off
                                // query runs solely for them.
                                ids.add(voucher.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
        // One batched lookup for all surviving ids; an empty ids list is passed as is.
        Set<Long> reciIds = VoucherUtils.isReciprocal(ids);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            // Ids come only from the earlier survivors, so this loop never adds a second error to
            // a voucher that already failed.
            if (reciIds.contains(voucher.getLong("id"))) {
                this.addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不能作废",
                    "VoucherCancelValidator_6", "fi-gl-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 验证是否存在已经勾稽的通知单
     * 
     * @param id 凭证id
     * @return 是否存在
     */
    private boolean checkNotice(long id) {
        // The two filters together match notices linked to this voucher whose checkstatus is "1".
        QFilter idF = new QFilter("voucher", "=", id);
        QFilter statusF = new QFilter("checkstatus", "=", "1");
        // Short-circuits, so gl_acnotice is queried only when no matching gl_cfnotice row exists.
        return QueryServiceHelper.exists("gl_cfnotice", new QFilter[] {idF, statusF})
            || QueryServiceHelper.exists("gl_acnotice", new QFilter[] {idF, statusF});
    }

    /**
     * Returns true when the status should block cancellation, which is every value except "B",
     * including null.
     */
    private boolean checkStatus(String status) {
        if ("B".equals(status)) {// 已提交
            return false;
        }
        return true;
    }

}
