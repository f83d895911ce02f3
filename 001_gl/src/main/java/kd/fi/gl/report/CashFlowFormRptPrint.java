/*
 * Builds template-print data for the cash flow report from the report list open on the printing
 * page. customPrintDataEntities finds the page's ReportListModel through the session view, reads
 * its query filter, and branches on the data source name. One source gets a single placeholder
 * entity. The header source gets one row with the organisation, the book type, and either the
 * period or the date range. The row source gets one entity per report row, carrying the item name
 * and formatted amounts. Rows pass through handelRow, handleMoney and handleMoneyWithCur, which
 * share the per-user format object fobj and reset its currency symbol and precision for each row.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.DateUtil;

/**
 * @desc 现金流量表转换套打数据源
 */
public class CashFlowFormRptPrint extends AbstractPrintServicePlugin {

    private static final String CURRENCYID = "currencyid";
    private static final String YEARAMOUNT = "yearamount";
    private static final String AMOUNT = "amount";
    private static final String ORG = "org";
    private static final String ROWNUMBER = "rownumber";
    private static final String ASSGRP = "assgrp";
    private static final String SIGN = "sign";
    /** 用户格式化 */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // The branches below append to the list returned by getDataEntities and set it back, so
        // any entities already in it stay ahead of the new ones.
        super.customPrintDataEntities(e);
        List<DynamicObject> dyns = e.getDataEntities();
        String pageId = e.getPageId();// 获取当前pageId
        ReportListModel listModel = getListModel(pageId);
        // When the page has no report view, nothing is added and the print data stays as the event
        // supplied it.
        if (listModel == null) {
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        FilterInfo filterInfo = param.getFilter();
        String dataSource = e.getDataSourceName();
        switch (dataSource) {
            // This source gets one more entity of an ad hoc type that has only an empty "name"
            // property, so the template has a single row to bind to.
            case "gl_rpt_cashflow":// 添加一行空数据
                DynamicObjectType customDt = new DynamicObjectType("dt");
                customDt.registerProperty("name", String.class, "", false);
                DynamicObject customD = new DynamicObject(customDt);
                dyns.add(customD);
                e.setDataEntities(dyns);
                break;
            case "head":
                handleHeadDataSource(e, dyns, filterInfo);
                break;
            case "gl_rpt_cashflow_prt":
                try {
                    // Every row the model holds is read, from index 0 for getRowCount rows; a null
                    // or empty result leaves the event's entities unchanged.
                    int count = listModel.getRowCount();
                    DynamicObjectCollection ds = listModel.getRowData(0, count);
                    if (ds == null || ds.isEmpty()) {
                        return;
                    }
                    // 实例化自定义数据源
                    handleRowDataSource(dyns, filterInfo, ds);
                    e.setDataEntities(dyns);
                } catch (Exception exp) {
                    // Any failure while reading or converting rows is rethrown wrapped in
                    // BOSException.
                    throw new BOSException(exp);
                }
                break;
        }

    }

    private void handleRowDataSource(List<DynamicObject> dyns, FilterInfo filterInfo, DynamicObjectCollection ds) {
        // Every column is declared as a String property with an empty default, so the template
        // binds already-formatted text.
        DynamicObjectType customDt = new DynamicObjectType("gl_rpt_cashflow_prt");
        customDt.registerProperty("name", String.class, "", false);
        customDt.registerProperty(ORG, String.class, "", false);
        customDt.registerProperty(ASSGRP, String.class, "", false);
        customDt.registerProperty(ROWNUMBER, String.class, "", false);
        customDt.registerProperty(AMOUNT, String.class, "", false);
        customDt.registerProperty(YEARAMOUNT, String.class, "", false);
        boolean isShowAssgrp = filterInfo.getBoolean("showassist");
        boolean isShowOrg = filterInfo.getBoolean("showorg");
        for (DynamicObject d : ds) {
            // 为每行报表数据创建打印行
            DynamicObject printRow = new DynamicObject(customDt);
            // The number is taken from the list size before this row is added, so skipped rows do
            // not use up a number: with two entities already in the list, the next printed row
            // gets 3.
            int rowNo = dyns.size() + 1;
            printRow.set(ROWNUMBER, rowNo);// 自增列
            // The row is filled before the filters below, so a skipped row is still formatted and
            // then dropped.
            handelRow(d, printRow);
            // 显示组织或核算维度时，跳过带组织或核算维度的行
            if (isShowOrg) {
                DynamicObject roworg = d.getDynamicObject("orgid");
                if (roworg != null) {
                    continue;
                }
            }

            DynamicObject assgrpDyn = d.getDynamicObject(ASSGRP);
            // With showassist on, any row that carries an assgrp is likewise left out.
            if (assgrpDyn != null && isShowAssgrp) {
                continue;
            }
            dyns.add(printRow);
        }
    }

    // 根据表头数据源 获取顶栏信息
    private void handleHeadDataSource(CustomPrintDataEntitiesArgs e, List<DynamicObject> dyns, FilterInfo filterInfo) {
        try {
            String orgName = "";
            // The organisation name is looked up in bos_org by the parentOrg filter value; when no
            // record matches, the header prints an empty organisation.
            Object orgID = filterInfo.getCommFilter("parentOrg").getValue();
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "name",
                    new QFilter("id", "=", orgID).toArray());
            if (orgDyn != null) {
                orgName = orgDyn.getString("name");
            }

            DynamicObjectType customDt = null;
            // The header row uses the type the event supplies rather than an ad hoc type, and the
            // org, booktype, period, date and sign values below are set on that type.
            customDt = e.getDynamicObjectType();
            // 顶栏只有一行 因此实例化一行数据源即可
            DynamicObject customD = new DynamicObject(customDt);
            customD.set(ORG, orgName);
            customD.set("booktype", filterInfo.getDynamicObject("booktype").getString("name"));
            Boolean isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
            // In period mode only the start period's name is printed. Otherwise the header shows
            // begin date, "~", end date, and writes none of the three when either date is missing.
            if (isQueryByPeriod) {
                DynamicObject beginperiodDyn = filterInfo.getDynamicObject("startperiod");
                if (beginperiodDyn != null) {
                    String beginperiod = beginperiodDyn.getString("name");
                    customD.set("period", beginperiod);
                }
            } else {
                Date dateBegin = filterInfo.getDate("datebegin");
                Date dateEnd = filterInfo.getDate("dateend");
                // The end date is moved to the end of its day through DateUtil before it is
                // formatted.
                dateEnd = parseDate(dateEnd, false);
                if (dateBegin != null && dateEnd != null) {
                    customD.set("begindate", TimeServiceHelper.formatDate(dateBegin));
                    customD.set("enddate", TimeServiceHelper.formatDate(dateEnd));
                    customD.set(SIGN, "~");
                }
            }
            // 将表头行添加到集合列表
            dyns.add(customD);
        } catch (Exception exp) {
            throw new BOSException(exp);
        }
        // This is reached only when the header row was built, because any failure above is
        // rethrown.
        e.setDataEntities(dyns);
    }

    /**
     * Returns null for null input. Otherwise it moves the date to the start of its day when
     * isBeginDay is true, or to its end when false; this class calls it only with false.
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
    private void handelRow(DynamicObject d, DynamicObject printRow) {
        if (d == null) {
            return;
        }
        try {
            // A null name leaves the column at its empty default; each tab becomes three spaces.
            String cashFlowItem = d.getString("name");
            if (cashFlowItem != null) {
                // 将Tab制表符替换为空格
                printRow.set("name", cashFlowItem.replace("\t", "   "));
            }
            handleMoney(d, printRow);
        } catch (Exception e) {
            throw new BOSException(e);
        }
    }

    private void handleMoney(DynamicObject d, DynamicObject printRow) {
        DynamicObject curDynFor = d.getDynamicObject(CURRENCYID);
        // Rows without a currency get no amounts, so both amount columns stay empty.
        if (curDynFor != null) {
            handleMoneyWithCur(d, printRow, curDynFor);
        }
    }

    private void handleMoneyWithCur(DynamicObject d, DynamicObject printRow, DynamicObject curDyn) {
        // The currency's amtprecision and sign (an empty string when null) are written onto the
        // shared fobj, so each row is formatted with its own currency. For example, with
        // amtprecision 2, an amount of 1234.5 is printed with at least two fraction digits.
        int amtprecision = curDyn.getInt("amtprecision");
        String signStr = curDyn.getString(SIGN) == null ? "" : curDyn.getString(SIGN);
        fobj.getCurrencyFormat().setCurrencySymbols(signStr);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
        Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);

        BigDecimal amount = d.getBigDecimal(AMOUNT);
        // Null or numerically zero amounts are skipped; compareTo treats 0 and 0.00 as equal, so
        // both leave the column empty.
        if (amount != null && BigDecimal.ZERO.compareTo(amount) != 0) {// 金额为0时不打印
            printRow.set(AMOUNT, format.format(amount));
        }
        BigDecimal yearAmount = d.getBigDecimal(YEARAMOUNT);
        // The year amount follows the same rule: null or any zero scale prints nothing.
        if (yearAmount != null && BigDecimal.ZERO.compareTo(yearAmount) != 0) {
            printRow.set(YEARAMOUNT, format.format(yearAmount));
        }
    }

    // 获取pageId对应的报表列表模型
    private ReportListModel getListModel(String pageId) {
        // Casts the session view for pageId to ReportView; returns null when the session has no
        // view for that id, which makes the caller add nothing.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }

}
