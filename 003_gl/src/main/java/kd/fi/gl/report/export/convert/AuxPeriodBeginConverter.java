/*
 * Turns one row of a period balance dataset into an opening-balance SubsidiaryRow of row type "1"
 * for the subsidiary ledger export. convertTo takes its lookup maps and QueryParamRpt from the
 * ReportQueryParam custom params, which must already hold orgCurLocalMap, queryParamRpt,
 * acctMID2IDMap, flexFieldNames and periodMap. Amounts come from getEndBalance, getYearBalance and
 * getCount, each of which compares the row's period and endperiod with the query's start or end
 * period. When an account master id is not yet mapped, addAcctMID2IDMap queries it and adds it to
 * the shared map, so later rows reuse the entry.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;

public class AuxPeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        return null;
    }

    @Override
    public SubsidiaryRow convertTo(ReportQueryParam param, Row row) {
        // 核算组织与本位币对应关系
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) param.getCustomParam().get("orgCurLocalMap");
        // 报表查询参数
        QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
        // 会计科目;
        Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctMID2IDMap");
        // 辅助项字段名
        List<String> flexFieldNames = (List<String>) param.getCustomParam().get("flexFieldNames");
        // 会计期间信息
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) param.getCustomParam().get("periodMap");

        // Collects org, each flex value, the account number and, when querying by currency, the
        // currency, in that order, to form the group key.
        List<Object> groupKeys = new ArrayList<>(16);

        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();

        // 分录类型
        subsidiaryRow.setRowtype("1");

        // 核算组织
        subsidiaryRow.setOrgId(row.getLong("org"));
        groupKeys.add(row.getLong("org"));

        // 辅助项
        Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];

        for (int i = 0; i < flexFieldNames.size(); i++) {
            flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
            groupKeys.add(row.get(flexFieldNames.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);

        // 会计科目
        SubsidiaryAccount account = acctMID2IDMap.get(row.getLong("account"));
        if (Objects.isNull(account)) {
            addAcctMID2IDMap(param, row, acctMID2IDMap, qpRpt);
            account = acctMID2IDMap.get(row.getLong("account"));
        }
        subsidiaryRow.setAccountId(account.getId());
        subsidiaryRow.setAccountMasterId(row.getLong("account"));
        subsidiaryRow.setAccountNumber(account.getNumber());
        subsidiaryRow.setAccountName(account.getName());
        // Grouping uses the account number, not the id, so the key matches the one the voucher
        // rows build.
        groupKeys.add(account.getNumber());

        subsidiaryRow.setAccountDc(account.getDc());

        // 余额
        subsidiaryRow.setEndLocal(getEndBalance(row, "endlocal", qpRpt));
        subsidiaryRow.setYearDebitLocal(getYearBalance(row, "yeardebitlocal", qpRpt));
        subsidiaryRow.setYearCreditLocal(getYearBalance(row, "yearcreditlocal", qpRpt));

        // 本位币
        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("org")));

        // 按币别查询
        if (qpRpt.isQueryCurrency()) {
            // 币别
            subsidiaryRow.setCurrencyId(row.getLong("currency"));
            groupKeys.add(row.getLong("currency"));

            // 期末余额（原币）
            subsidiaryRow.setEndFor(getEndBalance(row, "endfor", qpRpt));

            // 借方累计（原币）
            // 贷方累计（原币）
            subsidiaryRow.setYearDebitFor(getYearBalance(row, "yeardebitfor", qpRpt));
            subsidiaryRow.setYearCreditFor(getYearBalance(row, "yearcreditfor", qpRpt));
        }

        // 过滤零值时才查计数
        if (qpRpt.isNoZeroAmount()) {
            // 计数
            subsidiaryRow.setCount(getCount(row, qpRpt));
        }

        // 会计期间
        subsidiaryRow.setPeriodId(0L);
        subsidiaryRow.setPeriodYear(periodMap.get(qpRpt.getStartPeriod()).getPeriodyear());

        // 摘要
        subsidiaryRow.setVoucherDesc(ResManager.loadKDString("期初余额", "ReportRowType_0", "fi-gl-common"));
        // Nulls are written as "_", so org 1, flex values 7 and null and account "1001" give the
        // key "1_7___1001".
        subsidiaryRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));

        return subsidiaryRow;
    }


    /**
     * Loads the account for this master id as it stood on the end date of the query end period, in
     * the query's account table, and puts each returned version under its master id. The map is
     * changed in place and stored back under "acctMID2IDMap", so the caller's second lookup and
     * all later rows see the new entry.
     */
    private void addAcctMID2IDMap(ReportQueryParam param, Row row, Map<Long, SubsidiaryAccount> acctMID2IDMap, QueryParamRpt qpRpt) {
        // 取结束期间对应的日期
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
        // 根据结束期间日期来获取科目信息
        DataSet accSet = ReportUtils.getAccountInfos(row.getLong("org"), qpRpt.getAccountTable(),
                period.getDate("enddate"), Collections.singleton(row.getLong("account")));

        // try-with-resources closes the dataset once all rows are read.
        try (DataSet ds = accSet) {
            for (Row dyRow : ds) {
                SubsidiaryAccount account = new SubsidiaryAccount();

                account.setId(dyRow.getLong("account"));
                account.setMasterid(dyRow.getLong("masterid"));
                account.setName(dyRow.getString("name"));
                account.setDc(dyRow.getInteger("dc"));
                account.setNumber(dyRow.getString("number"));

                acctMID2IDMap.put(account.getMasterid(), account);
            }
            param.getCustomParam().put("acctMID2IDMap", acctMID2IDMap);
        }
    }

    /**
     * 起始期间之前的本年累计发生额（年累计减去起始期间的本期发生额）
     *
     * @param row            期间查询结果数据集
     * @param yearBalanceKey 本年累计键
     * @param qpRpt          查询参数
     * @return 返回结果
     */
    private BigDecimal getYearBalance(Row row, String yearBalanceKey, QueryParamRpt qpRpt) {
        BigDecimal tempBalance = BigDecimal.ZERO;
        BigDecimal tempYearBalance = BigDecimal.ZERO;
        // For the start-period row, "yeardebitlocal" becomes "debitlocal" and so on, giving the
        // start period's own movement, which is subtracted below.
        if (row.getLong("period") == qpRpt.getStartPeriod()) {
            tempBalance = row.getBigDecimal(yearBalanceKey.replace("year", ""));
        }
        // Rounds the start period down to a multiple of GLUtil.YEAR_PERIOD_L; only periods above
        // this boundary, that is in the start period's year, contribute year totals.
        long yearFlag = (qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L;
        // The year total is taken when the row's balance runs past the start period and its period
        // lies in the same year, up to the start period.
        if (row.getLong("endperiod") > qpRpt.getStartPeriod() &&
                row.getLong("period") <= qpRpt.getStartPeriod() && row.getLong("period") > yearFlag) {
            tempYearBalance = row.getBigDecimal(yearBalanceKey);
        }


        // Example: a row whose period is the start period, with endperiod after it, yeardebitlocal
        // 500 and debitlocal 120 gives 380, the debit booked this year before the start period.
        return tempYearBalance.subtract(tempBalance);
    }

    /**
     * 根据查询的期初期间和结束期间，以及查询项，得到期末余额
     *
     * @param row        期间查询结果数据集
     * @param balanceKey 期末余额键
     * @param qpRpt      查询参数
     * @return 返回结果
     */
    private BigDecimal getEndBalance(Row row, String balanceKey, QueryParamRpt qpRpt) {

        // 根据条件 1. 查询的期初期间等于辅助余额表的期间 2. 查询区间包含辅助余额表的期间，得到期初/期末余额的值
        if (row.getLong("period") == qpRpt.getStartPeriod()) {
            // "endlocal" becomes "beginlocal" and "endfor" becomes "beginfor": the start-period
            // row already carries the opening balance.
            return row.getBigDecimal(balanceKey.replace("end", "begin"));
        } else if (row.getLong("period") < qpRpt.getStartPeriod() && row.getLong("endperiod") > qpRpt.getStartPeriod()) {
            // A row from an earlier period whose balance still holds after the start period gives
            // its end balance as the opening amount.
            return row.getBigDecimal(balanceKey);
        } else {
            // Any other row adds nothing to the opening balance.
            return BigDecimal.ZERO;
        }

    }

    private Long getCount(Row row, QueryParamRpt qpRpt) {
        // Both bounds are inclusive; rows outside the queried range count as 0.
        if ((qpRpt.getStartPeriod() <= row.getLong("period")) && (row.getLong("period") <= qpRpt.getEndPeriod())) {
            return row.getLong("count");
        } else {
            return 0L;
        }
    }
}
