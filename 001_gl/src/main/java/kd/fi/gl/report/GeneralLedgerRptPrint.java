/*
 * Supplies print data entities for a general ledger report through the print service callback,
 * reading everything from the report list model found by the page id. The main data source gets
 * one placeholder entity with id "1". The "reporthead" source gets one entity holding the header
 * filter values and the currency name. Every other source gets one entity per report row. For each
 * branch a dynamic type is registered with only the properties the template asks for. New entities
 * are appended to the event's list, which is then set back.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 总分类账简单账表打印
 */

public class GeneralLedgerRptPrint extends AbstractPrintServicePlugin {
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

    /**
     * Leaves the event's entities unchanged when no report model is found for the page.
     */
    @Override

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {


        super.customPrintDataEntities(e);
        // Existing entities in this list are kept and the new ones are added after them.
        List<DynamicObject> dyns = e.getDataEntities();
        //获取报表对象
        String pageId = e.getPageId();
        ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
        if (listModel == null) {
            return;
        }

        //获取过滤条件参数
        ReportQueryParam param = listModel.getReportQueryParam();

        FilterInfo filterInfo = param.getFilter();
        //处理主实体之外的数据实体 参数信息实体，设置默认行
        if (e.isMainDs()) {
            // The main source only needs a single row so the template has something to render; a
            // one-property type with id "1" is enough.
            DynamicObjectType customDT = new DynamicObjectType();
            customDT.registerProperty("id", String.class, "", false);
            DynamicObject printDyn = new DynamicObject(customDT);
            printDyn.set("id", "1");
            dyns.add(printDyn);
            e.setDataEntities(dyns);
        } else if ("reporthead".equals(e.getDataSourceName())) {
            DynamicObjectType customDT = new DynamicObjectType();
            //获取实际的字段，特殊处理一下
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(e, headBaseDataFieldKeys);
            ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields);
            // The currency property is registered on its own because it is filled from the
            // filter's currency id rather than from the base data list.
            ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD);
            DynamicObject printDyn = new DynamicObject(customDT);
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, CURRENCY_HEAD);
            dyns.add(printDyn);
            e.setDataEntities(dyns);
        } else {
            // The row count lets all rows be read from index 0 in a single call below.
            int count = listModel.getRowCount();
            DynamicObjectType customDt = new DynamicObjectType();
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e, rowDataStringFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(e, rowDataQtyFieldKeys);
            // All four field groups are registered as string properties, so amounts and quantities
            // are stored in the entity as formatted text.
            ReportPrintHelper.registerStringProperty(customDt, rowDataStringFields, rowDataQtyFields, rowDataAmountLocalFields, rowDataAmountForFields);
            // The current user's number format is loaded on each row-data call and reused for
            // every row.
            fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            DynamicObjectCollection ds = listModel.getRowData(0, count);
            for (DynamicObject rowData : ds) {
                DynamicObject printRow = new DynamicObject(customDt);
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // Local and foreign amounts get different currency field names, so each group is
                // formatted against its own currency column of the row.
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
                // Quantities are formatted with the measureunit field name and the same user
                // format.
                ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                dyns.add(printRow);
            }
            e.setDataEntities(dyns);
        }
    }
}
