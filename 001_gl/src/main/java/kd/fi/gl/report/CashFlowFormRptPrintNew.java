/*
 * Fills print-plugin custom data rows for the cash flow report from the report list open on the
 * printing page. loadCustomData keeps the event's row list in customDataRows, finds the page's
 * ReportListModel, and appends one of two things: a single header row (organisation, book type,
 * and period or date range), or one row per report line. Every value is stored as TextField text.
 * Row building runs through handelRow, handleMoney and handleMoneyWithCur, which share the
 * per-user fobj and reset its currency symbol and precision for each row before formatting
 * amounts.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.DateUtil;

/**
 * @desc 现金流量表转换套打数据源(适用print-plugin套打插件扩展)
 */
public class CashFlowFormRptPrintNew extends AbstractPrintPlugin {

    private static final String CURRENCYID = "currencyid";
    private static final String YEARAMOUNT = "yearamount";
    private static final String AMOUNT = "amount";
    private static final String ORG = "org";
    private static final String ROWNUMBER = "rownumber";
    private static final String ASSGRP = "assgrp";
    private static final String SIGN = "sign";
    /** 用户格式化 */
    private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    // 自定义数据源打印数据
    private List<DataRowSet> customDataRows;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        // Rows are appended straight into the event's own list; nothing below replaces the list or
        // sets it back.
        customDataRows = evt.getCustomDataRows();// 获取内置的集合列表
        String pageId = dataSource.getPageId();// 获取当前pageId
        ReportListModel listModel = getListModel(pageId);// 获取当前listModel
        // When the page has no report view, no rows are added for either data source.
        if (listModel == null) {
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        FilterInfo filterInfo = param.getFilter();
        String dsName = dataSource.getDsName();
        switch (dsName) {
        case "head":// 表头数据源仅获取顶栏信息
            handleHeadDataSource(customDataRows, filterInfo);
            break;
        case "gl_rpt_cf_prt":// 数据行数据源
            try {
                handleRowDataSource(customDataRows, listModel, filterInfo);
            } catch (Exception exp) {
                // Any failure while reading or converting report rows is rethrown wrapped in
                // BOSException.
                throw new BOSException(exp);
            }
            break;
        }

    }

    private void handleRowDataSource(List<DataRowSet> dyns, ReportListModel model, FilterInfo filterInfo) {
        // All rows are read from index 0 for getRowCount rows; a null or empty result adds
        // nothing.
        int count = model.getRowCount();
        DynamicObjectCollection ds = model.getRowData(0, count);
        if (ds == null || ds.isEmpty()) {
            return;
        }
        boolean isShowAssgrp = filterInfo.getBoolean("showassist");
        boolean isShowOrg = filterInfo.getBoolean("showorg");
        for (DynamicObject d : ds) {
            // 为每行报表数据创建打印行
            DataRowSet printRow = new DataRowSet();
            // The number comes from the list size before this row is added, so skipped rows do not
            // use up a number: with four rows already present, this one gets 5.
            int rowNo = dyns.size() + 1;
            printRow.put(ROWNUMBER, new TextField(String.valueOf(rowNo)));
            // The row is formatted before the filters below, so a row that gets skipped is still
            // built and then dropped.
            handelRow(d, printRow);
            // 显示组织或核算维度时，跳过带组织或核算维度的行
            if (isShowOrg) {
                DynamicObject roworg = d.getDynamicObject("orgid");
                if (roworg != null) {
                    continue;
                }
            }
            DynamicObject assgrpDyn = d.getDynamicObject(ASSGRP);
            // With showassist on, rows that carry an assgrp are not printed either.
            if (assgrpDyn != null && isShowAssgrp) {
                continue;
            }
            // 将数据行添加到集合列表
            dyns.add(printRow);
        }
    }

    // 根据表头数据源 获取顶栏信息
    private void handleHeadDataSource(List<DataRowSet> customDataRows, FilterInfo filterInfo) {
        try {
            String orgName = "";
            // The organisation name comes from bos_org by the parentOrg filter value; no match
            // prints an empty name.
            Object orgID = filterInfo.getCommFilter("parentOrg").getValue();
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "name",
                    new QFilter("id", "=", orgID).toArray());
            if (orgDyn != null) {
                orgName = orgDyn.getString("name");
            }

            // 顶栏只有一行 因此实例化一行数据源即可
            DataRowSet customD = new DataRowSet();
            customD.put(ORG, new TextField(orgName));
            String bookType = filterInfo.getDynamicObject("booktype").getString("name");
            customD.put("booktype", new TextField(bookType));
            // In period mode only the start period name is set. Otherwise begindate, "~" and
            // enddate are set together, and none of them is set when either date is missing.
            boolean isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
            if (isQueryByPeriod) {
                DynamicObject beginPeriod = filterInfo.getDynamicObject("startperiod");
                if (beginPeriod != null) {
                    String period = beginPeriod.getString("name");
                    customD.put("period", new TextField(period));
                }
            } else {
                Date dateBegin = filterInfo.getDate("datebegin");
                Date dateEnd = filterInfo.getDate("dateend");
                // The end date is moved to the end of its day before formatting.
                dateEnd = parseDate(dateEnd, false);
                if (dateBegin != null && dateEnd != null) {
                    customD.put("begindate", new TextField(TimeServiceHelper.formatDate(dateBegin)));
                    customD.put("enddate", new TextField(TimeServiceHelper.formatDate(dateEnd)));
                    customD.put(SIGN, new TextField("~"));
                }
            }
            // 将表头行添加到集合列表
            customDataRows.add(customD);
        } catch (Exception exp) {
            throw new BOSException(exp);
        }

    }

    /**
     * Returns null for null input. Otherwise it moves the date to the start of its day when
     * isBeginDay is true, or to its end when false; only false is passed here.
     */
    private Date parseDate(Date date, boolean isBeginDay) {
        if (date == null) {
            return null;
        } else {
            if (isBeginDay) {
                return DateUtil.makeDateOnDayStrart(date);
            } else {
                return DateUtil.makeDateOnDayEnd(date);
            }
        }
    }

    // 格式化每行数据
    private void handelRow(DynamicObject d, DataRowSet printRow) {
        if (d == null) {
            return;
        }
        try {
            // A null name leaves no "name" field in the row; each tab becomes three spaces.
            String cashFlowItem = d.getString("name");
            if (cashFlowItem != null) {
                // 将Tab制表符替换为空格
                printRow.put("name", new TextField(cashFlowItem.replace("\t", "   ")));
            }
            handleMoney(d, printRow);
        } catch (Exception e) {
            throw new BOSException(e);
        }
    }

    private void handleMoney(DynamicObject d, DataRowSet printRow) {
        DynamicObject curDynFor = d.getDynamicObject(CURRENCYID);
        // Rows without a currency get no amount fields at all.
        if (curDynFor != null) {
            handleMoneyWithCur(d, printRow, curDynFor);
        }
    }

    private void handleMoneyWithCur(DynamicObject d, DataRowSet printRow, DynamicObject curDyn) {
        // The currency's precision and sign (empty when null) overwrite the shared fobj's currency
        // settings, so each row's amounts follow that row's own currency.
        int amtprecision = curDyn.getInt("amtprecision");
        String signStr = curDyn.getString(SIGN) == null ? "" : curDyn.getString(SIGN);
        fobj.getCurrencyFormat().setCurrencySymbols(signStr);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
        Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);

        BigDecimal amount = d.getBigDecimal(AMOUNT);
        // A zero amount at any scale, such as 0.00, leaves the amount field absent from the row.
        if (BigDecimal.ZERO.compareTo(amount) != 0) {// 按数值比较，不能直接用 BigDecimal.ZERO == amount
            printRow.put(AMOUNT, new TextField(format.format(amount)));
        }
        BigDecimal yearAmount = d.getBigDecimal(YEARAMOUNT);
        // The year amount uses the same rule.
        if (BigDecimal.ZERO.compareTo(yearAmount) != 0) {// 金额为0时不打印
            printRow.put(YEARAMOUNT, new TextField(format.format(yearAmount)));
        }
    }

    // 获取pageId对应的报表列表模型
    private ReportListModel getListModel(String pageId) {
        // Casts the session view for pageId to ReportView and returns its list model, or null when
        // the session has no such view.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }

}
