/*
 * Runs the sub-ledger report and produces its final data set. execute first builds the report
 * parameters from the filter and the selected account object. It then feeds a collector with the
 * voucher selector and the opening-balance selectors. When profit and loss is subtracted, it also
 * adds the initial-balance selector and the selector for this year's earlier vouchers. The
 * finished data set goes through up to three checkbox-driven group filters before it is returned.
 * The report parameters and the report query are shared fields that initReportQuery sets first;
 * every later step depends on them.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.fiilter.ReportGroupFilter;

public class SubLedgerQueryRpt {
    private static final Log logger = LogFactory.getLog(SubLedgerQueryRpt.class);
    /**
     * Set by initReportQuery; execute and doCheckBoxFilter read it afterwards, so it is null until
     * query runs.
     */
    private MulOrgQPRpt qpRpt;

    private final ReportQueryParam reportQueryParam;
    /**
     * The selected account, which is either a single account object, a collection of them, or
     * null.
     */
    private final Object obj;

    private SubLedgerReportQuery reportQuery;

    private static final String CUSTOMSORTENTRY = "customsortentry";

    public SubLedgerQueryRpt(ReportQueryParam queryParam, Object selectObj) {

        this.reportQueryParam = queryParam;
        this.obj = selectObj;
    }

    /**
     * Any failure is logged with its stack and rethrown as a system-error business exception, so
     * callers see only KDBizException.
     */
    public DataSet query() {
        try {
            return execute();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    private DataSet execute() {
        initReportQuery();
        // The voucher part of the common filter is passed to both voucher selectors, so the main
        // and profit-and-loss voucher queries are restricted in the same way.
        QFilter voucherFilter = reportQueryParam.getFilter().getCommFilter("gl_voucher");
        SubLedgerCollector collector = new SubLedgerCollector(reportQuery);
        collector.addSelector(new SubLedgerVouSelector(reportQuery, voucherFilter)); //凭证
        SubLedgerBalSelector balSelector = new SubLedgerBalSelector(reportQuery); //余额表
        SubLedgerBalLogSelector balLogSelector = new SubLedgerBalLogSelector(reportQuery);
        ISelector[] is;
        if (qpRpt.isSubstractPL()) {
            SubLedgerInitBalSelector  initbalSelector = new SubLedgerInitBalSelector (reportQuery); //期初余额
            is = new ISelector[]{balSelector, balLogSelector, initbalSelector};
        } else {
            is = new ISelector[]{balSelector, balLogSelector};
        }
        // Opening values come from the balance table and the balance log, and also from initial
        // balances when profit and loss is subtracted.
        collector.initBeginValue(is);
        if (qpRpt.isSubstractPL()) {
            collector.initPlValue(new SubLedgerPLVouSelector(reportQuery, voucherFilter));
        }
        return doCheckBoxFilter(collector.finish());
    }


    private DataSet doCheckBoxFilter(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();

        FilterInfo filterInfo = reportQueryParam.getFilter();

        // Group fields are the names of the output grouping columns, resolved by position against
        // the finished row metadata.
        List<String> grpFields = Arrays.stream(reportQuery.getOutPutIndex().getGrpIndexes()).mapToObj(rowMeta::getFieldName).collect(Collectors.toList());

        ReportGroupFilter filter = new ReportGroupFilter(grpFields);
        // For hiding rows with no amount, the group filter gets a function that treats rowtype "2"
        // rows as characteristic and keeps every such row.
        if (filterInfo.getBoolean("nodisplayforzero")) {
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    return true;
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    return "2".equals(row.getString("rowtype"));
                }
            });
        }
        // For hiding zero balances, a group is judged by its ending local amount, plus the foreign
        // amount and quantity when those are shown.
        if (filterInfo.getBoolean("balancezero")) {
            Set<String> checkFields = new HashSet<>();  // 查套账/多币种/数量 的情况
            checkFields.add("endlocal");
            if (qpRpt.isQueryCurrency()) {
                checkFields.add("endfor");
            }
            if (qpRpt.isShowSumQty()) {
                checkFields.add("endqty");
            }
            long endPeriod = filterInfo.getLong("endperiod");

            // Fields that are not present in the data set resolve to -1 and are dropped, so only
            // existing end columns are checked.
            List<Integer> endFieldsIdxes = checkFields.stream()
                    .map(field -> rowMeta.getFieldIndex(field, false)).filter(i -> i != -1)
                    .collect(Collectors.toList());
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    // A row passes if any checked end value is non-null and non-zero; for example,
                    // endlocal 0 with endfor 5 passes, while all nulls or zeros fail.
                    return endFieldsIdxes.stream().anyMatch(f -> row.getBigDecimal(f) != null && row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0);
                }

                // Only the closing row (rowtype "4") of the end period chosen in the filter is
                // tested; closing rows of earlier periods are ignored.
                @Override
                public boolean isCharacteristicRow(Row row) {
                    //只和结束期间的期末行作比较
                    return "4".equals(row.getString("rowtype")) && row.getLong("period") == endPeriod;
                }
            });
        }
        ds = filter.doFilter(ds);

        if (filterInfo.getBoolean("nodisplayforzeroamount")) {
            // Period joins the grouping only for this second filter, which runs after the first
            // filter has already been applied.
            grpFields.add("period");
            ReportGroupFilter grpFilter = new ReportGroupFilter(grpFields);
            grpFilter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    // A null count is treated as 0, so such a row is kept only when its rowtype is
                    // "1".
                    Integer count = row.getInteger(reportQuery.getOutPutIndex().getCountIndex());
                    if (count == null) {
                        count = 0;
                    }
                    return "1".equals(row.getString("rowtype")) || count > 0;
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    return "4".equals(row.getString("rowtype")) || "1".equals(row.getString("rowtype"));
                }
            });
            ds = grpFilter.doFilter(ds);
        }

        return ds;
    }

    // 输入参数
    protected void initReportQuery() {
        // Parameters are always read as the sub-ledger report; organisation and assist display are
        // forced on whatever the filter says.
        qpRpt = new MulOrgQPRpt(reportQueryParam.getFilter(), "gl_rpt_subledger");
        qpRpt.setShowOrg(true);
        qpRpt.setShowAssist(true);
        //仅展示末级科目的情况下，层级设为最大
        if (qpRpt.isShowLeafAccount()) {
            qpRpt.setAccountLevel(Integer.MAX_VALUE);
        }
        // Only a single account narrows the query; a null selection or a collection leads to a
        // full export over the filtered accounts.
        if (obj != null && !(obj instanceof DynamicObjectCollection)) {
            DynamicObject dyn = (DynamicObject) obj;
            qpRpt.setAccountLevel(dyn.getInt("level"));

            Set<Long> masterIdSet = new HashSet<>();
            Set<String> numberSet = new HashSet<>();
            masterIdSet.add(dyn.getLong("masterid"));
            numberSet.add(dyn.getString("number"));

            // Master ids already set from the account filter decide whether the selected account
            // is intersected with the filter or used alone.
            Set<Long> filterMSet = qpRpt.getMasterIdSet();
            DynamicObjectCollection accountDyos = reportQueryParam.getFilter().getDynamicObjectCollection("account");
            Set<String> filterNumSet = accountDyos == null ? new HashSet<>() :
                    accountDyos.stream().map(dyo -> dyo.getString("number"))
                            .collect(Collectors.toSet());

            if (filterMSet != null && !filterMSet.isEmpty()) {

                // Both maps are keyed by leaf account id and hold the master id as value, built
                // from the selected number and from the filter numbers respectively.
                Map<Long, Long> leftTreeMap = RptUtil.getAllLeafAccountByNums(numberSet, qpRpt.getAccountTable(), null);
                Map<Long, Long> filterMap = RptUtil.getAllLeafAccountByNums(filterNumSet, qpRpt.getAccountTable(), null);
                Set<Long> leftTreeIds = leftTreeMap.keySet();
                // Keeps the filter's leaf accounts that also sit under the selected account; an
                // empty intersection leaves both the account list and master id set empty.
                Map<Long, Long> collect = filterMap.entrySet().stream()
                        .filter(x -> leftTreeIds.contains(x.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                // 取选中科目与过滤科目下末级科目的交集
                Set<Long> mid = new HashSet<>(collect.values());
                List<Long> ids = new ArrayList<>(collect.keySet());
                qpRpt.setAccountList(ids);
                qpRpt.setMasterIdSet(mid);

            } else {
                // 未设置科目过滤时，仅查选中科目
                List<Long> accIdSet = new ArrayList<>();
                // Without an account filter, the query uses only the selected account's own id and
                // master id.
                accIdSet.add(dyn.getLong("id"));
                qpRpt.setAccountList(accIdSet);
                qpRpt.setMasterIdSet(masterIdSet);
            }
        } else {
            qpRpt.setExportAll(true);
        }
        // The custom sort entries from the filter are passed unchanged to the report query.
        List<Object> sortEntry = (List<Object>) reportQueryParam.getFilter().getOtherEntryFilter().get(CUSTOMSORTENTRY);               // 自定义排序条件

        reportQuery = new SubLedgerReportQuery(qpRpt, sortEntry);
        // 多个科目时取第一个
        if (obj instanceof DynamicObjectCollection){
            reportQuery.setSelObj(((DynamicObjectCollection)getSelectedObj()).get(0));
        }else{
            reportQuery.setSelObj((DynamicObject) getSelectedObj());
        }
    }

    private Object getSelectedObj() {
        return obj;
    }

    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }
}
