/*
 * Limits a set of account master IDs for the subledger report to accounts whose balance is not
 * zero. filter decides whether the no-zero-balance option applies. It then collects the master IDs
 * of the accounts that match the chosen account numbers, and getBalanceZeroAccounts returns those
 * that have a balance row in the report's books, organizations, account table, assists, currency
 * and period window with a nonzero ending amount, as set by getZeroFilter. Depending on
 * isNoZeroAmount, that result is added to the original set or intersected with it.
 */
package kd.fi.gl.report.subledger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.enums.report.RptSearchType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.collections4.CollectionUtils;

public class SLTreeBalanceZeroService {

    /**
     * Builds one SQL statement: the account ID is in mids, and an account book of the report's
     * book type exists in the report organizations, and that book has a matching balance row that
     * passes the zero filter.
     */
    static Set<Long> getBalanceZeroAccounts(final MulOrgQPRpt queryParam, final Set<Long> mids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendIn("select A.fid from t_bd_account A where A.fid", mids.toArray());
        sqlBuilder.append(" and exists ( ");
        sqlBuilder.append("SELECT 1 FROM t_bd_accountbooks bk where ");
        sqlBuilder.appendIn(" bk.fbookstypeid", new Object[] { queryParam.getBookType() });
        sqlBuilder.appendIn(" and bk.forgid", queryParam.getAllEntityOrgs().toArray());
        sqlBuilder.append(" and exists ( ");
        sqlBuilder.append("SELECT 1 FROM t_gl_balance B where ");
        sqlBuilder.append(" B.forgid = bk.forgid");
        sqlBuilder.appendIn(" and B.forgid", queryParam.getAllEntityOrgs().toArray());
        sqlBuilder.appendIn(" and B.faccounttableid", new Object[] { queryParam.getAccountTable() });
        sqlBuilder.append(" and B.fbooktypeid = bk.fbookstypeid ");

        final List<QFilter> comAssistFilters = queryParam.getComAssistFiltersForBal();
        for (QFilter comAssistF : comAssistFilters) {
            // Each common assist filter becomes an IN on a column built from its property, so
            // property "customer" gives "B.fcustomerid".
            sqlBuilder.appendIn(" and B.f" + comAssistF.getProperty() + "id", GLUtil.getValuesFromQFilterValue(comAssistF.getValue()).toArray());
        }

        // A currency of 0 adds no currency condition, so balances in every currency count.
        if (queryParam.getCurrency() != 0) {
            sqlBuilder.appendIn(" and B.fcurrencyid", new Object[] { queryParam.getCurrency() });
        }

        // Together with the next line, keeps balance rows that start at or before the end period
        // and whose end period is among the IDs the helper returns for ">" against that period.
        sqlBuilder.appendIn(" and B.fendperiodid", PeriodUtil.getAvailableEndPeriodIds(">", queryParam.getEndPeriod(), queryParam.getAllEntityOrgs().toArray(new Long[0])).toArray());
        sqlBuilder.append(" and B.fperiodid <= " + queryParam.getEndPeriod());
        // The zero filter is wrapped in parentheses so its ORs stay inside the ANDs, and the two
        // closing brackets end both EXISTS clauses.
        sqlBuilder.append(String.format(" and (%s) and A.fid = B.faccountid))", getZeroFilter(queryParam)));

        // Returns an empty set when no account matches.
        return DB.query(new DBRoute("fi"), sqlBuilder, resultSet -> {
            Set<Long> acctMids = new HashSet<>(32);
            while (resultSet.next()) {
                acctMids.add(resultSet.getLong("fid"));
            }
            return acctMids;
        });
    }

    /**
     * Local ending balance is always tested; with currency and quantity both on, the result is "
     * B.fendlocal != 0  or B.fendfor != 0  or B.fendqty != 0 ".
     */
    static String getZeroFilter(MulOrgQPRpt queryParam) {
        StringBuilder zeroFilter = new StringBuilder(" B.fendlocal != 0 ");
        if (queryParam.isQueryCurrency())
            zeroFilter.append(" or B.fendfor != 0 ");
        if (queryParam.isShowSumQty())
            zeroFilter.append(" or B.fendqty != 0 ");
        return zeroFilter.toString();
    }

    /**
     * Works only when no-zero-balance is on, profit-and-loss subtraction is off, the search is not
     * by date and no voucher filter is set; otherwise it returns the given set object untouched.
     */
    public static Set<Long> filter(final MulOrgQPRpt queryParam, Set<Long> oriMids) {
        FilterInfo filterInfo = queryParam.getFilterInfo();
        if (queryParam.isNoZeroBalance()
                && !queryParam.isSubstractPL() // 不能和扣损益共存
                && RptSearchType.of(filterInfo) != RptSearchType.byDate
                && filterInfo.getCommFilter("gl_voucher") == null) {

            // Copies first so the caller's set is never changed by the add or retain below.
            oriMids = new HashSet<>(oriMids);
            Set<Long> selectedMids = new HashSet<>();
            AccountUtils.getAccountDataSet(queryParam.getAllEntityOrgs(), queryParam.getAccountTable(), filterInfo.getDynamicObject("endperiod").getDate("enddate"), true, getAcctNumF(filterInfo), new String[] { "masterid" })
                    .forEach(row -> selectedMids.add(row.getLong("masterid"))); //考虑过滤条件科目

            Set<Long> mids = getBalanceZeroAccounts(queryParam, selectedMids);
            // isNoZeroAmount adds the nonzero accounts to the set; otherwise only accounts that
            // are both in the set and nonzero are kept.
            if (queryParam.isNoZeroAmount()) // 排除零余额平零数据
                oriMids.addAll(mids);
            else
                oriMids.retainAll(mids);
        }
        return oriMids;
    }

    /**
     * ORs a prefix match for each selected account, so "1001" and "1122" give longnumber like
     * "1001%" or longnumber like "1122%"; with no selection it returns null.
     */
    static QFilter getAcctNumF(FilterInfo filter) {
        DynamicObjectCollection selectAccts = filter.getDynamicObjectCollection("account");
        QFilter acctF = null;
        if (CollectionUtils.isNotEmpty(selectAccts)) {
            acctF = selectAccts.stream().map(dyo -> dyo.getString("longnumber"))
                    .map(num -> new QFilter("longnumber", "like", num + "%"))
                    .reduce(QFilter::or).orElse(null);
        }
        return acctF;
    }
}
