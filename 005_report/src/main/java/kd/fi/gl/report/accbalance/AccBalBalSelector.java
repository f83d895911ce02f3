/*
 * Builds the gl_balance query for the account balance report and the index tables used to read its
 * rows. The constructor steps must stay in order. initQueryField fixes the selected column list,
 * and every later step finds positions in that list with indexOf, so a column that is not selected
 * maps to -1. initQFilters derives the filters from the MulOrgQPRpt parameters. The
 * AccBalBalFunction created last reads these indexes through the getters when rows are output.
 * getDataSet runs the query with the stored filters unless others are passed in.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;

public class AccBalBalSelector implements ISelector {
    /* amount fields needs query in gl_balance*/
    private static String INPUT_AMOUNT_FIELD = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
    private static String INPUT_COUNT_FIELD = "count";
    /* report query param */
    private MulOrgQPRpt qpRpt;
    private AccBalReportQuery accBalQuery;
    /* data set query fields */
    private List<String> queryField;
    /* data set q filters */
    private QFilter[] qFilters;
    /* data set out put function */
    private OutPutFunction outPutFunction;
    /* common query field index */
    private int accountIndex;
    private int orgIndex;
    private int periodIndex;
    private int endPeriodIndex;
    private int countIndex;
    private int[] groupIndexes;
    /* enum query field index */
    private int[] beginIndexes;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int[] yearDebitIndexes;
    private int[] yearCreditIndexes;
    private int[] endIndexes;

    public AccBalBalSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.qpRpt = accBalQuery.getQueryParam();
        // This must run first, because every index lookup below searches queryField.
        initQueryField();
        initQFilters();
        initGroupIndexes();
        initIndexes();
        // The function is created last; its output method reads the indexes set above.
        this.outPutFunction = new AccBalBalFunction(this);
    }

    private void initIndexes() {

        // Each array holds one position per output type, in the order of the output index's types.
        // A type whose column was not queried gets -1.
        this.beginIndexes = setIndexes("begin");
        this.debitIndexes = setIndexes("debit");
        this.creditIndexes = setIndexes("credit");
        this.yearDebitIndexes = setIndexes("yeardebit");
        this.yearCreditIndexes = setIndexes("yearcredit");
        this.endIndexes = setIndexes("end");
        this.accountIndex = queryField.indexOf("account");
        // Each of these is -1 when its column is not selected. For example, period is not added in
        // show-period mode, and org is not added when it is neither grouped nor needed for the
        // report currency.
        this.orgIndex = queryField.indexOf("org");
        this.periodIndex = queryField.indexOf("period");
        this.endPeriodIndex = queryField.indexOf("endperiod");
        this.countIndex = queryField.indexOf(INPUT_COUNT_FIELD);
    }

    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(18);
        for (String field : merge(flag)) {
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Crosses each comma-separated prefix with each output type: prefix "begin" and types
     * "local,for" give beginlocal and beginfor.
     */
    private String[] merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : accBalQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }



    private void initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // Keeps rows whose endperiod is one of the available end periods after startPeriod for the
        // filtered orgs, that is, rows still valid after the range starts.
        list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getFilteredChildOrg().toArray(new Long[0]))));
        // Rows starting after endPeriod are excluded. For the lower bound, integer division
        // truncates endPeriod down to a multiple of TYPE_PERIOD_L.
        list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        list.add(new QFilter("period", ">=", qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        // When a master id set is given, the account filter is the union of the keys of both
        // master id maps.
        if (qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (!accBalQuery.getAllMasterIdMap().isEmpty()) {
                accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> mids.add(x));
            }
            list.add(new QFilter("account", "in", mids));
        }
        // A single currency is filtered only when both isSynCurrency and isAllCurrency are false.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        list.addAll(qpRpt.getComAssistFiltersForBal());
        qFilters = list.toArray(new QFilter[0]);
    }

    /**
     * build common assist q filters
     */
    private static List<QFilter> buildComAssistQFilters(String prefix, List<Tuple2<String, Set<Long>>> comAssistVals) {
        // Adds one "in" filter per field named prefix plus key. Fields with an empty value set are
        // skipped, so they add no restriction.
        List<QFilter> comAssistQfilters = new ArrayList<>(8);
        for (Tuple2<String, Set<Long>> tuple2 : comAssistVals) {
            String fieldKey = tuple2.t1;
            Set<Long> vals = tuple2.t2;
            if (!vals.isEmpty()) {
                comAssistQfilters.add(new QFilter(prefix + fieldKey, "in", vals));
            }
        }
        return comAssistQfilters;
    }
    /**
     * init group field index
     */
    private void initGroupIndexes() {
        List<Integer> list = new ArrayList<>(5);
        // indexOf returns the first occurrence, and group fields are added first in
        // initQueryField.
        for (String groupByField : accBalQuery.getGroupByFields()) {
            list.add(queryField.indexOf(groupByField));
        }
        groupIndexes = list.stream().mapToInt(x->x).toArray();
    }

    private void initQueryField() {
        List<String> selList = new ArrayList<>();
        /* group by fields*/
        Collections.addAll(selList, accBalQuery.getGroupByFields());
        /* show report org */
        if (qpRpt.isShowRpt() && !selList.contains("org")) {
            selList.add("org");
        }
        /* count field */
        selList.add(INPUT_COUNT_FIELD);
        /* local amount fields like beginlocal */
        Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "local").split(","));
        /* foreign amount fields like beginfor */
        if (qpRpt.isQueryCurrency()) {
            Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "for").split(","));
        }
        /* quantity amount fields like beginqty if need show quantity*/
        if (qpRpt.isShowQty()) {
            Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "qty").split(","));
        }
        // period is selected here only outside show-period mode. endperiod is always selected,
        // because the output function compares both.
        if (!qpRpt.isShowPeriod()) {
            selList.add("period");
        }
        selList.add("endperiod");
        queryField = selList;
    }

    @Override
    public List<String> getQueryFields() {
        return queryField;
    }

    @Override
    public QFilter[] getQFilters() {
        return qFilters;
    }

    @Override
    public AccBalReportQuery getReportQuery() {
        return accBalQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filters) {
        // List.toString gives "[a, b]"; removing the brackets leaves a comma-separated select
        // string.
        String sel = queryField.toString().replace("[", "").replace("]", "");
        // Null filters fall back to those built in initQFilters.
        filters = filters == null ? qFilters : filters;
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance", sel, filters, null);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getEndPeriodIndex() {
        return endPeriodIndex;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int[] getBeginIndexes() {
        return beginIndexes;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return yearCreditIndexes;
    }

    public int[] getEndIndexes() {
        return endIndexes;
    }

    public int getCountIndex() {
        return countIndex;
    }

    public int getOrgIndex() {
        return orgIndex;
    }
}
