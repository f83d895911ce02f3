/*
 * Builds the left-hand list of the account check report from gl_balance. It queries the distinct
 * dimension combinations and keeps only the rows where at least one selected column is nonzero.
 * query stores the request filter in filterInfo and calls queryLeftHgIDsFast to run the ORM query.
 * It then filters the result using the columns that query actually returned. getColumns reads the
 * stored filter, so until query has run on the same instance it passes null to the column helper.
 * queryBatchBy yields no rows at all.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.util.ACAccountCheckHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 分账核算所有类型的左树右查的左报表
 */
public class ACAccountCheckLeftQueryRpt extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(ACAccountCheckLeftQueryRpt.class);

    /**
     * Written by query and read by getColumns; it stays null until query has been called on this
     * instance.
     */
    private FilterInfo filterInfo;

    public DataSet query(ReportQueryParam param, Object sortObj) throws Throwable {
        try {
            this.filterInfo = param.getFilter();
            PerformanceWatch watch = new PerformanceWatch(ACAccountCheckLeftQueryRpt.class, "ACAccountCheckLeftQueryRpt_query", false);
            watch.start("=====queryLeftHgIDsFast==");
            DataSet leftDs = queryLeftHgIDsFast(param);
            List<String> curColumns = GLUtil.getDataSetCols(leftDs);
            StringBuilder sb = new StringBuilder();
            int colSize = curColumns.size();
            // Joins one nonzero test per returned column with "or". For columns a, b and c the
            // filter is "a !=0  or b !=0  or c !=0 ", so only rows where every column is zero are
            // dropped.
            for (int i = 0; i < colSize; i++) {
                sb.append(curColumns.get(i)).append(" !=0 ");
                if (i != colSize - 1) {
                    sb.append(" or ");
                }
            }
            watch.stop();
            String show = watch.show();
            LOG.info("======ACAccountCheckLeftQueryRpt_watchShorw:{}======", show);
            return leftDs.filter(sb.toString());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Any Exception from the query or filter building is logged with its stack trace and
            // rethrown as a KDBizException with the systemError code.
            throw new KDBizException(e, BosErrorCode.systemError);
        }

    }

    // 批量查询
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // The dataset has a single boolean totalRow column and is built without adding rows, so
        // batch queries always come back empty.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("totalRow", DataType.BooleanType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        return batchByDSBuilder.build();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // A null list is replaced with a new one so the helper has something to append to;
        // otherwise the caller's list is extended in place and returned.
        List<AbstractReportColumn> reportColumns = (columns == null ? new ArrayList<>() : columns);
        ACAccountCheckHelper.createAccountancyTypeColumns(reportColumns, filterInfo);
        return reportColumns;
    }


    /**
     * 按余额表快速查询左表数据
     */
    private DataSet queryLeftHgIDsFast(ReportQueryParam param){

        FilterInfo filter = param.getFilter();
        long orgId = filter.getLong("org");

        List<QFilter> queryFilters = new ArrayList<>(8);
        queryFilters.add(new QFilter("org", "=", orgId));

        queryFilters.add(new QFilter("booktype", "=", filter.getLong("booktype")));
        queryFilters.add(new QFilter("accounttable", "=", filter.getLong("accounttable")));
        // There is no lower period bound, so balances from every period up to and including
        // endperiod are read.
        queryFilters.add(new QFilter("period", "<=", filter.getLong("endperiod")));

        // 币别
        String currencyId = filter.getString("currency");
        // "allcurrency" and "basecurrency" add no currency condition. Any other value must parse
        // as a Long, or Long.valueOf throws and query wraps the error.
        if(!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId)) {
            queryFilters.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
        }

        // 科目
        QFilter idF = new QFilter("id", "in", SubsiDiaryHelper.getAcctIDs(filter));
        // gl_balance is filtered on account master IDs, so the account IDs chosen in the filter
        // are first mapped to their masterid through bd_accountview. Repeated master IDs collapse
        // in the set.
        Set<Long> acctMasterIDs = QueryServiceHelper.query("bd_accountview", "masterid",
                        idF.toArray()).stream().map(accountDyo -> accountDyo.getLong("masterid"))
                .collect(Collectors.toSet());

        queryFilters.add(new QFilter("account", "in", acctMasterIDs));


        // The row cap defaults to 10000 and can be overridden by the system property; a
        // non-numeric value throws NumberFormatException.
        int groupSizeLimit = Integer.parseInt(AppHelper.getSystemProperty("kd.fi.gl.report.acaccountcheck.groupsizelimit", "10000"));
        Triple<MainEntityType, List<QFilter>, List<String>> ormInfos =
                FlexUtils.buildDynamicORMAssistOnBalance(param, "gl_balance",true);

        List<String> selectList = ormInfos.getRight();

        // Only the text before the first space of each select entry is kept, so an entry like "f1
        // alias" sorts as "f1 desc"; every column sorts descending in select order.
        String orderby = selectList.stream().map(s -> s.split(" ")[0]).map(assval -> assval + " desc").collect(Collectors.joining(", "));

        ORM orm = ORM.create();
        // The dynamic entity type from FlexUtils is registered under gl_balance so the ORM can
        // resolve the flex fields in the select list. Its filters are then appended to the fixed
        // ones.
        orm.setDataEntityType("gl_balance",ormInfos.getLeft());
        queryFilters.addAll(ormInfos.getMiddle());

        return orm.queryDataSet(ACAccountCheckLeftQueryRpt.class.getName(),
                        "gl_balance", String.join(",", selectList), queryFilters.toArray(new QFilter[0]), orderby, groupSizeLimit,
                        WithDistinctable.get());
    }
}
