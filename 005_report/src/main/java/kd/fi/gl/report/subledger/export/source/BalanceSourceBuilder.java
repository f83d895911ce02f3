/*
 * Builds the two balance sources of a subledger export for one accounting org: opening-balance
 * rows tagged row type "1" and year-to-date rows tagged row type "5". Both go through getBalance,
 * which settles the book type, turns the report filter into a QueryParam and calls the shared
 * balance query executor. It then adds a constant period column to every row. Each result gets the
 * account level-number column from the inherited mapper and is sorted by the context's order
 * dimensions.
 */
package kd.fi.gl.report.subledger.export.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

public class BalanceSourceBuilder extends BaseBuilder {

    public BalanceSourceBuilder(Long[] orgs) {
        super(orgs);
    }

    /**
     * 期初余额
     * @return 期初余额数据源
     */
    public DataSet beginBalance() {
        SubLedgerQueryContext.getCurrent().timer.time("begin balance begin.");
        // Only orgs[0] supplies the start period. When the start period is after the end period,
        // an empty data set is returned and no query runs.
        Long startPeriod = context.getStartPeriod(orgs[0]);
        Long endPeriod = context.getEndPeriod();
        if (startPeriod > endPeriod) {
            return GLUtil.getEmptyDS(getClass());
        }

        // The select list is the union of the begin-balance selectors of every column manager in
        // the context.
        DataSet balance = getBalance(getSelectField(SubLedgerColumnManager::getBeginBalSelectors), startPeriod, endPeriod);
        // 根据accountmasterid，获得 不同的账号层级号
        balance = wrapperAccountNumberCompare(balance);

        SubLedgerQueryContext.getCurrent().timer.time("begin balance done.");
        // 设置行类型，再按排序维度做最终排序
        return balance.addField("1", "rowtype")
                .orderBy((context.getOrderDimensions()).toArray(new String[0]));
    }

    /**
     * 本年累计
     * @return 本年累计数据源
     */
    public DataSet yearBalance() {
        SubLedgerQueryContext.getCurrent().timer.time("year balance begin.");
        Long startPeriod = context.getStartPeriod(orgs[0]);
        // 取结束期间与本年最大期间的最小值
        Long endPeriod = Math.min(context.getEndPeriod(), GLUtil.getCurYearMaxPeriod(startPeriod));
        if (startPeriod > endPeriod) {
            return GLUtil.getEmptyDS(getClass());
        }

        DataSet balance = getBalance(getSelectField(SubLedgerColumnManager::getYearBalSelectors), startPeriod, endPeriod);
        // 根据accountmasterid，获得 不同的账号层级号
        balance = wrapperAccountNumberCompare(balance);

        SubLedgerQueryContext.getCurrent().timer.time("begin balance done.");
        // 设置行类型，再按排序维度做最终排序
        return balance.addField("5", "rowtype")
                .orderBy((context.getOrderDimensions()).toArray(new String[0]));
    }

    /**
     * 根据过滤条件，调用取数公共服务，获得余额数据集。
     * @param balanceSel 选择的字段
     * @param startPeriod 开始期间
     * @param endPeriod 结束期间
     * @return 余额数据集
     */
    private DataSet getBalance(String balanceSel, Long startPeriod, Long endPeriod) {
        // When the context's book type is 0, the type of the default book of orgs[0]'s accounting
        // system is used instead. If there is no default book, 0 is passed on as is.
        long bookTypeId = context.getBookType();
        if (bookTypeId == 0) {
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys(orgs[0]);
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }

        final DataSet balance = BalanceQueryExecutor.getInstance().getBalance(balanceSel, orgs, bookTypeId, context.getAcctTable(), startPeriod, endPeriod, getBalanceQueryParam(filterInfo));
        // 添加期间列
        return balance.addField(context.getStartPeriod(orgs[0]) + "L", "period");
    }

    /**
     * 获取取数公共服务的过滤条件
     * @param filterInfo 过滤条件信息
     * @return 取数公共服务的过滤条件
     */
    private QueryParam getBalanceQueryParam(FilterInfo filterInfo) {
        // Each filter key sets one part of the query: account version, custom assist filters,
        // accounts, measure units and currency.
        QueryParam param = new QueryParam();

        // 损益类账户
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        // 版本日期
        param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));
        // 自定义辅助项
        param.getCustomFilter().addAll(ComAssistTableService.getComAssistFilters(context.getComAssistTable(), Arrays.asList(context.getOrgIDs()), filterInfo,
                key -> key, "masterid"));
        // 科目
        final DynamicObjectCollection selectAccts = filterInfo.getDynamicObjectCollection("account");
        // An account filter is set only when accounts are selected; a null or empty selection adds
        // no account restriction here.
        if (selectAccts != null && !selectAccts.isEmpty()) {
            Set<Long> selectIds = selectAccts.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toSet());
            param.setAccountFilter(new QFilter("id", "in", selectIds));
        }
        // 仅查询所指定的末级科目的余额
        param.setOnlyLeafAcctBal(true);

        // 计量单位
        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }

            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }
        // 币别
        String currencyVal = filterInfo.getString("currency");
        // Three currency cases: "allcurrency" sets nothing, and "basecurrency" only turns off the
        // amount filter. Any other value is parsed as a single currency id, so a null or
        // non-numeric value makes Long.parseLong throw.
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            param.setCurrencyIds(new Long[]{Long.parseLong(filterInfo.getString("currency"))});
        } else if ("basecurrency".equals(currencyVal)) {
            param.setAddAmountFilter(false);
        }
        return param;
    }

}
