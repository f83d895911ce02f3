/*
 * Lists voucher entries for one org and book type over a period range, with bill status B or C.
 * query turns the report filter into QFilter conditions with filterVoucher and passes them to a
 * single VoucherQueryUtils query. Account, currency and measure-unit conditions are combined into
 * one filter before common filters are added.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.SubsiDiaryHelper;

public class AdjustRateQueryRpt extends AbstractReportListDataPlugin {

    private static final String startPeriod = "startperiod";
    private static final String period = "period";
    private static final String endPeriod = "endperiod";
    private static final String includeUnpost = "includeunpost";
    private static final String account = "account";
    private static final String billStatus = "billstatus";
    private static final String assistDb = "gl_assist_bd";
    private static final String acctKey = "bd_accountview";


    public DataSet query(ReportQueryParam param, Object extra){
        QFilter[] filters = filterVoucher(param.getFilter());
        DataSet voucherSet = queryVoucher(filters);
        return voucherSet;
    }

    private DataSet queryVoucher(QFilter[] filters) {
        // Aliases give the entry fields report column names, for example the entry account appears
        // as number and the original-currency amounts as debitfor and creditfor.
        String voucherSel = "id voucherid,entries.account number,bookeddate datefield,entries.currency currencycolumn,billno,entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.assgrp assgrpid";
        DataSet queryVoucher = VoucherQueryUtils.queryDataSet(voucherSel, filters, null, -1);
        return queryVoucher;
    }

    public QFilter[] filterVoucher(FilterInfo filter){
        List<QFilter> filters = new ArrayList<QFilter>();
        DynamicObject periodFrom = filter.getDynamicObject(startPeriod);
        DynamicObject periodTo = filter.getDynamicObject(endPeriod);
        // The period range is inclusive at both ends and compares period primary keys.
        QFilter fperiod = new QFilter(period,">=",periodFrom.getPkValue()).and(
                new QFilter(period,"<=",periodTo.getPkValue()));
        filters.add(fperiod);
        String[] fBillStatus = "B,C".split(",");
        QFilter billFilter = new QFilter(billStatus,"in",fBillStatus);
        filters.add(billFilter);
        QFilter orgf = new QFilter("org", "=", filter.getLong("org"));
        filters.add(orgf);
        filters.add(new QFilter("booktype", "=", filter.getLong("booktype")));
        QFilter assgrpFilter = null;
        if(filter.getDynamicObjectCollection(account) != null) {
            HashSet<Long> masterIds = new HashSet();
            // The selected account ids are passed to SubsiDiaryHelper, and the ids it returns
            // become the entries.account condition.
            for (DynamicObject accDynamic : filter.getDynamicObjectCollection(account)){
                masterIds.add(accDynamic.getLong("id"));
            }
            HashSet<Long> ids = new HashSet();
            SubsiDiaryHelper.getLeafIds(masterIds, ids);
            ids.addAll(SubsiDiaryHelper.getLeafAcct(masterIds));
            assgrpFilter = new QFilter("entries.account", "in", ids.toArray());
        }
        if (filter.getString("currency") != null){
            String currencyVal = filter.getString("currency");
            // allcurrency skips the currency condition; any other value must parse as a long
            // currency id.
            if (!"allcurrency".equals(currencyVal)) {
                QFilter fcurrency = new QFilter("entries.currency", "=", Long.parseLong(filter.getString("currency")));
                // Each optional condition is and-ed onto whichever of the earlier ones exists, so
                // the account, currency and unit conditions are all carried by one filter.
                assgrpFilter = assgrpFilter == null ? fcurrency : assgrpFilter.and(fcurrency);
            }
        }
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dyn:unitsDynColl){
                ids.add(dyn.getLong("id"));
            }
            QFilter funits = new QFilter("entries.measureunit", "in", ids.toArray());
            assgrpFilter = assgrpFilter == null ? funits : assgrpFilter.and(funits);
        }
        filters.add(assgrpFilter);
        Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
        // Common filters set on the report for the voucher entity are appended unchanged.
        if(deFilterMap.get("gl_voucher") != null){
            filters.addAll(deFilterMap.get("gl_voucher"));
        }
        return filters.toArray(new QFilter[filters.size()]);
    }


    /**
     * Columns are returned as the report defines them, without any changes.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }
}
