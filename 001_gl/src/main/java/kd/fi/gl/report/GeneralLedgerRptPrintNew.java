/*
 * Fills custom data rows for a general ledger report print through the print plugin's data loading
 * event. The report model comes from the report view registered in the current session under the
 * data source's page id. The "reporthead" source gets one row of header filter values plus the
 * currency name. The "reportlistap" source gets one row per report row, with string, amount and
 * quantity values formatted using the current user's number format. Data sources with any other
 * name get no rows.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 总分类账简单账表打印
 */

public class GeneralLedgerRptPrintNew extends AbstractPrintPlugin {
    /**
     * 报表返回字符型属性值
     */
    private static final String[] rowDataStringFieldKeys = {"fseq", "accountnumber", "accountname", "currencylocalid.name", "period.name",
            "measureunit.name", "description", "currencyid.name", "direction"};
    /**
     * 报表返回数量型属性值
     */
    private static final String[] rowDataQtyFieldKeys = {"debitqty", "creditqty", "endqty"};
    /**
     * 报表返回金额型属性值
     */
    private static final String[] rowDataAmountLocalFieldKeys = {"debitlocal", "creditlocal", "endlocal"};
    /**
     * 报表返回金额型属性值
     */
    private static final String[] rowDataAmountForFieldKeys = {"debitfor", "creditfor", "endfor"};
    /**
     * 报表头基础资料字段标记
     */
    private static final String[] headBaseDataFieldKeys = {"org", "orgview", "booktype", "periodtype",
            "startperiod", "endperiod", "accounttable", "currencyrpt"};
    /**
     * 多币别币别字段标记
     */
    private static final String CURRENCY_HEAD = "currency";
    /**
     * 综合本位币字段标志
     */
    private static final String CURRENCY_LOCAL = "currencylocalid";
    /**
     * 原币字段标志
     */
    private static final String CURRENCY_FOR = "currencyid";


    /**
     * 计量单位
     */
    private static final String MEASUREUNITFIELD = "measureunit";
    /**
     * 格式化对象
     */
    private FormatObject fobj;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        // A null model means no report view is open for the page, so no rows are added for any
        // source.
        ReportListModel model = getListModel(pageId);
        if (model == null) {
            return;
        }
        //报表头数据处理
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSet dsRow = new DataRowSet();
            // Only header keys present among the template's query fields are filled into the row.
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            // The currency name is looked up from the id held in the filter and written under the
            // "currency" key.
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            customDataRows.add(dsRow);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            //报表体数据处理
            int count = model.getRowCount();
            // Each field group is matched against the fields this data source queries, so only
            // requested columns are written.
            List<String> fields = evt.getDataSource().getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(fields, rowDataStringFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(fields, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(fields, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(fields, rowDataQtyFieldKeys);
            // The user's number format is loaded once per call and shared by all rows below.
            fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            // All rows are fetched from index 0 up to the model's row count in one call; an empty
            // report adds no rows.
            DynamicObjectCollection ds = model.getRowData(0, count);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // Local amounts use the currencylocalid field name and foreign amounts use
                // currencyid, so each group is formatted against its own currency column.
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
                ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                customDataRows.add(printRow);
            }
        }
    }

    /**
     * Looks up the view stored in the current session under pageId and returns null when there is
     * none; the page must be a report view because of the cast.
     */
    private ReportListModel getListModel(String pageId) {
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }
}
