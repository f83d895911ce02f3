/*
 * Period-close check that fails while any reciprocal account is still in initialization. execute
 * reads organisation, book type and period from the context and asks getUnInitAccountSet for
 * unfinished account numbers. That method loads the period's dates and finds the accounts with
 * accheck set in the period's account table. It then reads their init-state rows. An empty set
 * means success; otherwise the message lists each account number.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * 期末结账校验往来初始化状态完成
 *
 */
public class AcInitializeStatusChecker implements IClosePeriodCheckPlugin {
    /**
     * Field names of the gl_reci_init_state entity, read both in the select list and from each
     * row.
     */
    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ISENDINIT = "isendinit";

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        // 1、组织id、账簿类型id、期间id
        Long orgId = context.getOrgId();
        // The sub-app id carries the book type id as a decimal string; a non-numeric value throws
        // NumberFormatException.
        long bookTypeId = Long.parseLong(context.getSubBizAppId());
        Long periodId = context.getPeriodId();

        Set<String> accountNumbersUninitialized = getUnInitAccountSet(orgId, bookTypeId, periodId);
        CheckResult result = new CheckResult();
        boolean success = accountNumbersUninitialized.isEmpty();
        result.setIsSuccess(success);
        List<String> msg = new ArrayList<>(1);
        if (success) {
            msg.add(ResManager.loadKDString("所有往来科目已完成初始化", "AcInitializeStatusChecker_0",
                    "fi-gl-common"));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("存在往来科目未完成初始化:\n", "AcInitializeStatusChecker_1",
                    "fi-gl-common"));
            // Each number goes on its own line after the heading; a HashSet gives no fixed order.
            accountNumbersUninitialized.forEach(accountNumber -> sb.append(accountNumber).append("\n"));
            msg.add(sb.toString());
        }
        result.setMessages(msg);
        return result;
    }

    /**
     * 获取当期未初始化的往来科目
     *
     * @param orgId           组织id
     * @param bookTypeId      账簿类型id
     * @param periodId        期间id
     * @return 未初始化的往来科目
     */
    private static Set<String> getUnInitAccountSet(long orgId, long bookTypeId, long periodId) {
        // Returned as is, and empty, when the account table has no accheck accounts.
        Set<String> accountNumberSet = new HashSet<>(8);
        // 2、获取当期科目表id
        long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId,
                periodId);

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", periodId);
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                String.join(",", "begindate", "enddate"), qfBuilder.toArray());
        // A deleted or unknown period id stops the check with an exception rather than giving a
        // result.
        if (Objects.isNull(periodDO)) {
            throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("ID：%s对应的期间数据不存在，可能被删除。",
                    "ReciprocalUtils_11", "fi-gl-common", new Object[0]), periodId));
        }
        // 3、获取当期科目表可见的末级往来科目
        try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, curPeriodAccountTableId,
                periodDO.getDate("begindate"), periodDO.getDate("enddate"), true,
                new QFilter("accheck", "=", true), "masterid")) {
            Set<Long> acAccountIds = new HashSet<>(10);
            for (Row row : accountDataSet) {
                acAccountIds.add(row.getLong("masterid"));
            }
            // Returning here skips the second query, so an empty "in" list is never sent.
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return accountNumberSet;
            }
            // The builder is reused, so it is cleared first; otherwise the period-id condition
            // would still apply.
            qfBuilder.clear();
            qfBuilder.add("org", "=", orgId);
            qfBuilder.add("booktype", "=", bookTypeId);
            qfBuilder.add("account.masterid", "in", acAccountIds);
            // 4、根据科目获取初始化状态
            try (DataSet reciprotalInitStates =
                         QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
                                 "gl_reci_init_state", String.join(",", "account.masterid",
                                         ISENDINIT, ENDINITPERIOD, "account.number"), qfBuilder.toArray(), null)) {
                for (Row row : reciprotalInitStates) {
                    // A row counts when initialization is not finished and its end-init period id
                    // is not after this one. Example: period 100, row with 90 is listed, row with
                    // 120 is skipped. Accounts with no init-state row are never reported.
                    if (!row.getBoolean(ISENDINIT) && row.getLong(ENDINITPERIOD) <= periodId) {
                        accountNumberSet.add(row.getString("account.number"));
                    }
                }
            }
        }
        return accountNumberSet;
    }


}
