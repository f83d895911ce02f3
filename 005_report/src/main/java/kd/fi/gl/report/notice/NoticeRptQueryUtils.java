/*
 * Builds one query on the form's entity for the notices of one org, notice type and currency,
 * narrowed by an optional peer org, check status, checkout flag, date range and table head
 * filters, and returns it as a DataSet with a constant rowtype column. The two public methods
 * share every filter and most of the columns and differ only in the one extra field they add:
 * assgrp for the one, maincfitem for the other.
 */
package kd.fi.gl.report.notice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.NoticeData;
import kd.fi.gl.util.DateUtil;

/**
 * 通知单报表取数：本组织收到（type 0）或发出（type 1）的往来/现金流量通知单，带上生成它的凭证
 */
public class NoticeRptQueryUtils {

    /**
     * Entries of the form "voucher voucherid" and "voucher.billno voucherno" alias the voucher's
     * fields, so each row carries the voucher id, number and type next to the notice's own
     * columns.
     */
    private static final String SELECT = "id,billno,org,peerorg,sendorg,receiveorg,noticetype,bookeddate,account,currency,localcur,amount,"
            + "locamount,entrydc,desc,checkstatus,checkout,voucher voucherid,voucherentry,voucher.billno voucherno,voucher.vouchertype vouchertype";

    public static DataSet getACNoticeAndVoucherJoinDataSet(NoticeRptQueryParam param) {
        return query(param, SELECT + ",assgrp");
    }

    public static DataSet getCFNoticeAndVoucherJoinDataSet(NoticeRptQueryParam param) {
        return query(param, SELECT + ",maincfitem");
    }

    private static DataSet query(NoticeRptQueryParam param, String select) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter(NoticeData.ORG, "=", param.getOrgId()));
        filters.add(new QFilter(NoticeData.NOTICE_TYPE, "=", param.getType()));
        filters.add(new QFilter(NoticeData.CURRENCY, "=", param.getCurrencyId()));
        // With an opposite org id of 0 no peer org filter is added, so notices of every peer org
        // are kept.
        if (param.getOpOrgId() != 0L) {
            filters.add(new QFilter(NoticeData.PEER_ORG, "=", param.getOpOrgId()));
        }
        String status = param.getCheckStatus();
        // A null, empty or CHECK_STATUS_ALL status adds no filter.
        if (status != null && !status.isEmpty() && !NoticeData.CHECK_STATUS_ALL.equals(status)) {
            filters.add(new QFilter(NoticeData.CHECK_STATUS, "=", status));
        }
        // Checked-out notices are left out unless the flag is exactly TRUE; a null flag leaves
        // them out as well.
        if (!Boolean.TRUE.equals(param.getIncludeCheckOutNotices())) {
            filters.add(new QFilter(NoticeData.CHECKOUT, "!=", NoticeData.CHECK_OUT_ENABLE));
        }
        // The start is moved to the start of its day and the end to the end of its day, so notices
        // on both boundary days are included.
        if (param.getStartDate() != null) {
            filters.add(new QFilter(NoticeData.NOTICE_DTAE, ">=", DateUtil.makeDateOnDayStrart(param.getStartDate())));
        }
        if (param.getEndDate() != null) {
            filters.add(new QFilter(NoticeData.NOTICE_DTAE, "<=", DateUtil.makeDateOnDayEnd(param.getEndDate())));
        }
        // Each head filter with a non-empty value becomes an equality filter on its property;
        // empty values add nothing.
        for (FilterItemInfo item : param.getTableHeadFilters()) {
            if (item.getValue() != null && !item.getValue().toString().isEmpty()) {
                filters.add(new QFilter(item.getPropName(), "=", item.getValue()));
            }
        }
        // Without sort info the rows come by bookeddate, then billno.
        String order = param.getSortInfo().isEmpty() ? "bookeddate,billno" : param.getSortInfo();
        return QueryServiceHelper.queryDataSet(NoticeRptQueryUtils.class.getName() + "#" + param.getFormId(), param.getFormId(), select,
                filters.toArray(new QFilter[0]), order).addField("'1'", "rowtype");
    }
}
