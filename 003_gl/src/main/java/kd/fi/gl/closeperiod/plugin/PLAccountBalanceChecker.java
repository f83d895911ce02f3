/*
 * Verifies, before closing, that accounts of one account type carry a zero ending local-currency
 * balance for the period. The book read from the account system supplies its account table. The
 * account filter is limited to account-type code "4" and to the org's account view ids, and the
 * balance executor is queried for the single period. The first nonzero row fails the check; a
 * message is returned either way.
 */
package kd.fi.gl.closeperiod.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public class PLAccountBalanceChecker implements IClosePeriodCheckPlugin{



    @Override
    public CheckResult execute(CheckContext context) throws Throwable {

        // 检查期末余额是否为0
        AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(context.getOrgId(), Long.parseLong(context.getSubBizAppId()));
        long accountTableId = bookFromAccSys.getAccountTableId();
        QFilter accountFilter = new QFilter(KEY_ACCOUNTTYPE_ACCOUNTTYPE, "=", "4");

        // Builds an id-in filter on bd_accountview for the org, which is then ANDed with the type
        // filter.
        QFilter idInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("bd_accountview", context.getOrgId());
        QueryParam queryParam = new QueryParam();
        queryParam.setAccountFilter(accountFilter.and(idInFilter));
        queryParam.setSpecialAccount(true);
        String selector = "endlocal,currency,assgrp";
        // The start and end periods are both the context period, so only that period's balance
        // rows come back.
        DataSet plBalacne = BalanceQueryExecutor.getInstance().getBalance(selector,
                new Long[] {context.getOrgId()}, Long.parseLong(context.getSubBizAppId()), accountTableId, context.getPeriodId(),
                context.getPeriodId(), queryParam);
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);
        String msg = ResManager.loadKDString("完成损益类科目结转", "PLAccountBalanceChecker_0",
                "fi-gl-common", new Object[0]);
        for (Row row : plBalacne) {
            // compareTo ignores scale, so 0.00 counts as zero. The loop stops at the first nonzero
            // row.
            if (BigDecimal.ZERO.compareTo(row.getBigDecimal("endlocal")) != 0) {
                checkResult.setIsSuccess(false);
                msg = ResManager.loadKDString("损益类科目余额不为0", "PLAccountBalanceChecker_1",
                        "fi-gl-common", new Object[0]);
                break;
            }
        }
        List<String> msgs = new ArrayList<>(1);
        msgs.add(msg);
        checkResult.setMessages(msgs);
        return checkResult;
    }

    private static final String KEY_ACCOUNTTYPE_ACCOUNTTYPE = "accounttype.accounttype";

}
