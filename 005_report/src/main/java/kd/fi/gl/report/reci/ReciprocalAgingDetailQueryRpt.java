/*
 * Builds the reciprocal aging detail report. Pending reciprocal balances from the inherited query
 * are tagged with an aging bucket (agesort) and a label (region) from the user's overdue and
 * not-overdue ranges, filtered to those ranges and left-joined to their vouchers. query then
 * merges per-bucket subtotals, sorts, and appends per-currency grand totals at the end. Rows carry
 * rowtype 4 for details, 5 for subtotals and 6 for totals. getColumns hides the org column unless
 * the showorg filter is set.
 */
package kd.fi.gl.report.reci;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.AgingScheduleRightPlugin;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 往来账龄账集合报表
 */
public class ReciprocalAgingDetailQueryRpt extends AgingScheduleRightPlugin {
    /**
     * Column names shared by the grouping, sorting and totaling steps.
     */
    private final static String REGION = "region";
    private final static String ROWTYPE = "rowtype";
    private final static String AGESORT = "agesort";
    private final static String CURRENCYFIELD = "currencyfor";
    private final static String AMOUNTBALFOR = "amountbalfor";

    /**
     * Field key of the org column that getColumns shows or hides.
     */
    private static final String COLKEY_ORG = "orgname";

    /**
     * Localized label for the business number, resolved anew on each call.
     */
    private static LocaleString getBizNum() {
        return new LocaleString(ResManager.loadKDString("业务编号", "AgingScheduleRightPlugin_7", "fi-gl-report"));
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        // 准备参数，构造逾期账龄和条件表达式
        FilterInfo filterInfo = param.getFilter();
        DynamicObjectCollection accts = filterInfo.getDynamicObjectCollection("account");

        DynamicObject booktype = filterInfo.getDynamicObject("booktype");
        DynamicObject periodtype = filterInfo.getDynamicObject("periodtype");
        Date bookeddate = filterInfo.getDate("bookeddate");
        FilterItemInfo info = filterInfo.getFilterItem("agingrange");
        // The aging range value maps "true" to overdue ranges and "false" to not-overdue ranges,
        // each a JSON array of {item1, item2} pairs.
        Map<String, JSONArray> agingRangeMap = (Map<String, JSONArray>) info.getValue();

        //获取科目下待处理流水通过传入科目和账龄分析查询appid得到结果集dsRcpBal
        init(param, accts, "gl_rpt_agingschedule");
        DataSet dsRcpBal = queryReciprocalBal(filterInfo);
        dsRcpBal = queryRecord(dsRcpBal, agingRangeMap);

        //查询凭证单据名字period bookeddate，通过上述结果集dsRcpBal关联
        List<QFilter> filters = getQFilter(qParam.getChildOrg(), booktype, bookeddate, periodtype.getLong("id"));
        DataSet voucher = queryVoucher(filters.toArray(new QFilter[0]));
        DataSet record = dsRcpBal;
        // The left join keeps balance rows that have no matching voucher, with null voucher
        // columns. All columns of both sides are kept in balance-then-voucher order, which
        // SELECTARRAY mirrors.
        record = record.leftJoin(voucher).on("voucherid", "id").
                select(ReportUtils.getDataSetCols(record).toArray(new String[0]), ReportUtils.getDataSetCols(voucher).toArray(new String[0])).finish();

        // Subtotals are computed from a copy so the detail dataset can still be unioned. Sorting
        // by currency, then bucket, then age descending keeps each bucket's rows and its subtotal
        // together within a currency.
        DataSet subTotalSet = subTotalDataset(record.copy());
        record = record.union(subTotalSet).
                orderBy(new String[]{CURRENCYFIELD, AGESORT, "age desc"});

        // Totals are taken after the subtotals are merged, so totalDataset must leave them out;
        // grand-total rows are appended after the sorted rows.
        DataSet totalSet = totalDataset(record.copy());
        record = record.union(totalSet);
        return record;
    }

    /**
     * 表数据进行阶段字段整理
     *
     * @param dt              dt
     * @param agingRangeMap 逾期账龄和条件表达式
     * @return DataSet
     */
    private DataSet queryRecord(DataSet dt, Map<String, JSONArray> agingRangeMap) {
        // Renames balance columns to report names: currencyid to currencyfor, expiredate to
        // deadlinedate, baltotal to amountbalfor and diffday to age.
        dt = dt.select(
                "bizdate,voucherid,description,assgrp,currencyid currencyfor," +
                        "expiredate deadlinedate,baltotal amountbalfor, diffday age,biznum,accountid,orgname");
        // Both builders open a CASE. Overdue branches are appended before not-overdue ones, so
        // where ranges overlap the overdue bucket wins.
        StringBuilder agesortCaseWhen = new StringBuilder("bizdate,voucherid,description,assgrp,currencyfor,deadlinedate,amountbalfor,age,biznum,accountid,orgname, case");
        StringBuilder regionCaseWhen = new StringBuilder(", case");
        JSONArray list = agingRangeMap.get("true");
        StringBuilder filterStr = new StringBuilder();
        buildCaseWhen(list, agesortCaseWhen, false, true);
        buildCaseWhen(list, regionCaseWhen, true, true);
        buildFilter(list, filterStr, true);
        list = agingRangeMap.get("false");
        buildCaseWhen(list, agesortCaseWhen, false, false);
        buildCaseWhen(list, regionCaseWhen, true, false);
        buildFilter(list, filterStr, false);

        agesortCaseWhen.append(" end as agesort ");
        regionCaseWhen.append(" end as region ");

        // Every clause starts with " or", so dropping the first three characters leaves a plain
        // disjunction. Example: overdue ranges {1,30} and {31,0} give ( age >= 1 and age <= 30 )
        // or ( age >= 31 ). An empty builder means no range applies and all rows are kept.
        if (filterStr.length() > 3) {
            dt = dt.filter(filterStr.substring(3));
        }
        String sb = agesortCaseWhen.append(regionCaseWhen).toString();
        // Reselects every column and appends the two CASE columns, e.g. case when age >= 31 and
        // age <= 60 then 31 ... end as agesort.
        dt = dt.select(sb);

        // Detail rows are marked rowtype 4.
        dt = dt.addField("4", ROWTYPE);

        return dt;
    }


    /**
     * caseWhen表达式 拼接
     *
     * @param list      list
     * @param caseWhen  caseWhen
     * @param isRegion  isRegion
     * @param isOverDue isOverDue
     */
    private void buildCaseWhen(JSONArray list, StringBuilder caseWhen, boolean isRegion, boolean isOverDue) {
        // Each pair becomes one WHEN branch, and an item2 of 0 leaves the range open. Overdue
        // pairs test age >= item1 and age <= item2; not-overdue pairs test age <= item1 and age >=
        // item2. The branch yields item1 for agesort or the quoted label for region. Example:
        // overdue {31, 60} gives when age >= 31 and age <= 60 then '31-60', and {61, 0} gives then
        // '61-'.
        if (list != null && list.size() > 0) {
            for (Object tuple : list) {
                JSONObject obj = (JSONObject) tuple;
                Integer item1 = obj.getInteger("item1");
                Integer item2 = obj.getInteger("item2");
                String region = item2 != 0 ? (item2 + "") : "";
                region = "'" + item1 + "-" + region + "'";
                region = isRegion ? region : item1.toString();
                if (isOverDue) {
                    caseWhen.append(" when age >= ").append(item1);
                    if (item2 != 0) {
                        caseWhen.append(" and age <= ").append(item2);
                    }
                    caseWhen.append(" then ").append(region);
                } else {
                    caseWhen.append(" when age <= ").append(item1);
                    if (item2 != 0) {
                        caseWhen.append(" and age >= ").append(item2);
                    }
                    caseWhen.append(" then ").append(region);
                }
            }
        } else {
            // With no ranges a default branch is still emitted so the CASE is never empty: overdue
            // ages from 1 map to 1 or '0-', and not-overdue ages up to 0 map to 0 or '-0'.
            if (isOverDue) {
                caseWhen.append(" when age >= ").append(" 1 ");
                if (isRegion) {
                    caseWhen.append(" then ").append("'0-'");
                } else {
                    caseWhen.append(" then ").append("1");
                }
            } else {
                caseWhen.append(" when age <= ").append(" 0 ");
                if (isRegion) {
                    caseWhen.append(" then ").append("'-0'");
                } else {
                    caseWhen.append(" then ").append(" 0 ");
                }
            }
        }
    }

    /**
     * 拼接账龄的条件表达式filterStr
     *
     * @param list        逾期和未逾期账龄条件
     * @param filterStr   filterStr
     * @param isOverDue 是否逾期账龄
     */
    private void buildFilter(JSONArray list, StringBuilder filterStr, boolean isOverDue) {
        // Unlike buildCaseWhen, a null or empty list adds nothing here. The row filter then covers
        // only the supplied ranges, while bucketing falls back to its defaults.
        if (list != null) {
            for (Object tuple : list) {
                JSONObject obj = (JSONObject) tuple;
                Integer item1 = obj.getInteger("item1");
                Integer item2 = obj.getInteger("item2");
                if (isOverDue) {
                    filterStr.append(" or ( age >= ").append(item1);
                    if (item2 != 0) {
                        filterStr.append(" and age <= ").append(item2);
                    }
                    filterStr.append(" ) ");
                } else {
                    filterStr.append(" or ( age <= ").append(item1);
                    if (item2 != 0) {
                        filterStr.append(" and age >= ").append(item2);
                    }
                    filterStr.append(" ) ");
                }
            }
        }
    }

    /**
     * 接收过滤条件拼接到凭证查询条件中
     *
     * @param childOrg   子组织
     * @param booktype   账簿类型
     * @param bookeddate 截至日期
     * @param periodtype 期间类型
     * @return 返回查询条件
     */
    private List<QFilter> getQFilter(Set<Long> childOrg, DynamicObject booktype, Date bookeddate, Long periodtype) {
        QFilter qorg = new QFilter("org", "in", childOrg);
        QFilter qbooktype = new QFilter("booktype", "=", booktype.getPkValue());
        // Finds the period that contains the cutoff date for the given period type. The filter
        // keeps vouchers whose period id is at most that period's id.
        DynamicObject bookedPeriod = GLUtil.getPeriodByDate(bookeddate, periodtype);//通过查询得到期间信息
        QFilter qperiod = new QFilter("period", "<=", bookedPeriod.get("id"));//凭证期间小于等于截至日期所在期间
        List<QFilter> filters = new ArrayList<>();
        filters.add(qorg);
        filters.add(qbooktype);
        filters.add(qperiod);
        return filters;
    }

    private DataSet queryVoucher(QFilter[] filters) {
        String selectField = "id,vouchertype.name typename,billno,period,bookeddate bookeddate1";
        DataSet dt = QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher", "gl_voucher", selectField, filters, null);
        // The voucher number is the voucher type name, a space, then the bill number; bookeddate
        // is exposed as bookeddate1.
        dt = dt.select("id", "typename+' '+billno vouchernumber", "period", "bookeddate1");
        return dt;
    }

    /**
     * Column order shared by subtotal and total rows. It matches the joined detail columns, which
     * the unions rely on.
     */
    private static String[] SELECTARRAY = {"bizdate", "voucherid", "description", "assgrp", "currencyfor", "deadlinedate",
            "amountbalfor", "age", "biznum", "accountid", "orgname", "agesort", "region", ROWTYPE, "id", "vouchernumber", "period", "bookeddate1"};

    private DataSet subTotalDataset(DataSet dataset) {
        // One row per currency, bucket and region with the summed balance; the other detail
        // columns are filled with nulls.
        DataSet sum = dataset.select("amountbalfor", CURRENCYFIELD, AGESORT, REGION).
                groupBy(new String[]{CURRENCYFIELD, AGESORT, REGION}).
                sum(AMOUNTBALFOR).finish();
        DataSet total = sum.addNullField(new String[]{"period", "bizdate", "bookeddate1", "voucherid", "assgrp",
                "deadlinedate", "vouchernumber", "id", "age", "biznum", "accountid", "orgname"}).addField("5", ROWTYPE).
                addField(String.format(ResManager.loadKDString("%1$s小计%2$s", "ReciprocalAgingDetailQueryRpt_0", "fi-gl-report"), "region+'", "'"), "description");
        return total.select(SELECTARRAY);
    }

    private DataSet totalDataset(DataSet dataset) {
        // Subtotal rows have a null voucherid, so this filter keeps them out of the grand total,
        // which is summed per currency only.
        DataSet sum = dataset.filter("voucherid !=null").select("amountbalfor", CURRENCYFIELD).
                groupBy(new String[]{CURRENCYFIELD}).
                sum(AMOUNTBALFOR).finish();
        DataSet total = sum.addNullField(new String[]{"period", "bizdate", "bookeddate1", "voucherid", "assgrp",
                "deadlinedate", "biznum", "vouchernumber", "id", "age", AGESORT, REGION, "biznum", "accountid", "orgname"}).
                addField("6", ROWTYPE).
                addField(String.format(ResManager.loadKDString("%1$s合计%2$s", "ReciprocalAgingDetailQueryRpt_1", "fi-gl-report"), "'", "'"), "description");
        return total.select(SELECTARRAY);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // The org name column is hidden when showorg is false; the loop stops at the first org
        // column whichever way the flag is set.
        boolean isShowOrg = this.getQueryParam().getFilter().getBoolean("showorg");
        for (AbstractReportColumn col : columns) {
            ReportColumn rptColumn = (ReportColumn)col;
            if (!COLKEY_ORG.equals(rptColumn.getFieldKey())) {
                continue;
            }
            if (!isShowOrg) {
                rptColumn.setHide(true);
            }
            break;
        }
        return columns;
    }
}
