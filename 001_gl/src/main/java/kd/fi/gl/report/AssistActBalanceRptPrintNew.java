/*
 * Feeds a print template for an auxiliary-accounting balance report with its header row, its body
 * rows and, when the filter asks for it, extra grid columns for combined-assist fields.
 * beforeLoadData runs on the main data source and does two things: it caches the page id in
 * ThreadCache, and it reads the showcomassist flag from the report filter. beforeOutputWidget uses
 * that cached id and flag for the DataGrid widget. It inserts one column per comassist basedata
 * report column and records the comassist property names in comAssistColFields. loadCustomData
 * rebuilds rows from the live report list model; it fills comassist values only if the grid step
 * has already recorded those names.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * @Description 辅助核算余额表打印模板的插件，提供该模板所需的动态数据
 */
public class AssistActBalanceRptPrintNew extends AbstractPrintPlugin {

    /**
     * Body fields printed as plain text; like the other key lists, each is matched against the
     * template's queried fields before use.
     */
    private static final String[] rowDataStringFieldKeys = new String[]{"fseq","asstypename","assvalnumber",
            "assvalname", "periodyear", "periodnumber", "currencyid.name", "accountid", "accountnumber","measureunit.name"};
    private static final String[] rowDataAmountForFieldKeys = new String[]{"yearbeginfor", "periodbeginfor",
            "debitfor", "creditfor", "yeardebitfor", "yearcreditfor", "endfor"};
    private static final String[] rowDataAmountLocalFieldKeys = new String[]{"yearbegindebitlocal",
            "yearbegincreditlocal", "debitbeginlocal", "creditbeginlocal", "debitlocal", "creditlocal",
            "yeardebitlocal", "yearcreditlocal", "debitendlocal", "creditendlocal"};
    private static final String[] rowDataQtyFieldKeys = new String[]{"yearbeginqty", "periodbeginqty", "debitqty",
            "creditqty", "yeardebitqty", "yearcreditqty", "endqty"};
    //单选基础资料
    private static final String[] headBaseDataFieldKeys = new String[]{"org",
            "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    //多选基础资料
    private static final String[] headMulBaseDataFieldKeys = new String[]{"measureunits"};
    private static final String CURRENCY_HEAD = "currency";
    private static final String CURRENCY_LOCAL = "currencylocalid";
    private static final String CURRENCY_FOR = "currencyid";
    private static final String MEASUREUNITFIELD = "measureunit";
    /**
     * The current user's number format, taken when the plugin is created and used for every amount
     * and quantity formatted below.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getUserId());
    /**
     * ThreadCache key that carries the page id from beforeLoadData to beforeOutputWidget, whose
     * grid event does not supply a page id here.
     */
    private static final String ACCOUNTBALANCE_PRINT_PAGEID_CACHE = "assistActBalanceRptPrintPageIdCache";
    /**
     * Stays false until beforeLoadData reads the filter for a main data source.
     */
    private boolean showcomassist = false;
    /**
     * Null until createComAssistColumns runs; it then holds the names of comassist basedata
     * properties of the report rows.
     */
    private List<String> comAssistColFields;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        // The report view may no longer be in the session; returning here leaves the data source
        // with no rows.
        ReportListModel modelList = getListModel(pageId);
        if (modelList == null) {
            return;
        }
        ReportQueryParam param = modelList.getReportQueryParam();
        FilterInfo filterInfo = param.getFilter();

        // A data source named "reporthead" gets one row built from the filter; any other name is
        // treated as the body list.
        if ("reporthead".equals(dataSource.getDsName())) {
            // 表头，从filterInfo里获取，只处理设置了模板字段的基础资料信息
            DynamicObjectType customDT = new DynamicObjectType();
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);

            // 注册字段
            ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields, headMulBaseDataFields);
            // The currency property is registered whatever the template queries, so
            // handleCurrencyNameById always has a slot to fill.
            ReportPrintHelper.registerStringProperty(customDT,CURRENCY_HEAD);
            DataRowSet printRow = new DataRowSet();
            // 表头单选基础资料
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            // 表头多选基础资料
            ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);

            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            customDataRows.add(printRow);

        } else {
            // 正文部分，辅助核算余额表报表列表
            int count = modelList.getRowCount();
            // Fetches every row, from 0 to the row count, in one call; a null or empty result
            // produces no body rows.
            DynamicObjectCollection ds = modelList.getRowData(0, count);
            if (ds == null || ds.isEmpty()) {
                return;
            }

            List<String> field = dataSource.getQueryField();

            // Adds the recorded comassist names to the field list the data source returned for its
            // query.
            if ( Objects.nonNull(comAssistColFields) ) {
                field.addAll(comAssistColFields);
            }

            // 正文数据
            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field, rowDataStringFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);

            ReportPrintHelper.registerStringProperty(customDt, rowDataStringFields, rowDataAmountLocalFields,
                    rowDataAmountForFields, rowDataQtyFields);

            // When showqty is false, the quantity fields are still registered but left unfilled
            // for every row.
            boolean showqty = param.getFilter().getBoolean("showqty");
            String basecurrency = param.getFilter().getString("currency");
            // The currency filter value "basecurrency" means no foreign-currency amounts are
            // printed and the currency name is blanked.
            boolean noForAmount = "basecurrency".equals(basecurrency);

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // Per-call cache from comassist field to the (name property, number property) pair of
            // its basedata type, so the entity type is read once per field, not once per row.
            Map<String, Tuple2<String,String>> comAssistProp = new HashMap<>(2);
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();
                // 处理字符串字段
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // 处理本位币金额
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
                // 处理原币金额
                if(noForAmount) {
                    // The blank currency name is added only when the template actually queries
                    // that field.
                    if(field.contains(CURRENCY_FOR+ ".name")){
                        printRow.add(CURRENCY_FOR+".name" ,new TextField(""));
                    }
                } else {
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
                }

                // 数量
                if (showqty) {
                    ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                }

                comAssistFieldHandler(printRow, rowData, comAssistProp);

                customDataRows.add(printRow);
            }
        }
    }


    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent e){
        super.beforeOutputWidget(e);

        // Only the widget keyed "DataGrid" is handled, and its event is cast to
        // BeforeOutputGridEvent.
        if(e.getWidgetKey().equals("DataGrid")){
            String pageId = (String) ThreadCache.get(ACCOUNTBALANCE_PRINT_PAGEID_CACHE);

            if(showcomassist){
                createComAssistColumns((BeforeOutputGridEvent)e ,pageId);
            }

        }
    }

    private void createComAssistColumns(BeforeOutputGridEvent e, String pageId) {
        ReportListModel model = getListModel(pageId);
        if (model == null) {
            return;
        }
        int rowCount = model.getRowCount();
        DynamicObjectCollection rows = model.getRowData(0, rowCount);

        // Refreshes comAssistColFields from the row type before the column check. The names are
        // therefore recorded even when no matching report column exists.
        addComAssistFieldPropertys(rows);

        List<AbstractReportColumn> columns = model.getColumns();

        Map<String, String> colFieldAndNameMap = new HashMap<>(1);

        List<String> assgrpFields = new ArrayList<>(2);
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn)){
                continue;
            }
            ReportColumn reportColumn = (ReportColumn)column;
            // A column counts as comassist only if its key starts with "comassist" and its field
            // type is "basedata"; its caption is taken in the current locale.
            if( reportColumn.getFieldKey().startsWith("comassist") && "basedata".equals(reportColumn.getFieldType())){
                assgrpFields.add(reportColumn.getFieldKey());
                colFieldAndNameMap.put(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue());
            }
        }

        if (assgrpFields.isEmpty()) {
            return;
        }

        // New columns are inserted one after another from grid index 10, for example at 10, 11 and
        // 12 for three fields.
        int curColIndex = 10;
        int totalWidth = e.getRightSpace();
        // Splits the remaining right space evenly using integer division: 500 units over 3 fields
        // gives 166 each, and 2 units stay unused.
        int width = totalWidth / assgrpFields.size();
        for (String assgrpField : assgrpFields) {
            String itemName = colFieldAndNameMap.get(assgrpField);
            createDynamicColumn(e, curColIndex, assgrpField, itemName, width);
            curColIndex++;
        }

    }

    private void addComAssistFieldPropertys(DynamicObjectCollection ds) {
        // A new list on each call replaces any previous one.
        comAssistColFields = new ArrayList<>(2);
        DataEntityPropertyCollection propertyCollection  = ds.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyCollection) {
            String fieldKey = property.getName();
            // comassist-prefixed properties that are not BasedataProp are ignored.
            if( fieldKey.startsWith("comassist") && property instanceof BasedataProp ) {
                comAssistColFields.add(fieldKey);
            }
        }
    }

    private void createDynamicColumn(BeforeOutputGridEvent e, int colIndex, String assgrpField, String colTitle, int width) {
        // Walks the cells of the inserted column in order: cell 0 gets the caption, cell 2 is
        // bound to the field in the "reportlist" data, and the other cells are left as inserted.
        List<PWGridCellBo> pwGridCellBos = e.insertColumn(colIndex,width);
        int i = 0 ;
        for (PWGridCellBo po : pwGridCellBos) {
            if(i == 0){
                po.setCellValue(colTitle);
            }
            // 设置绑定字段
            if(i == 2){
                po.setCellValue("reportlist",assgrpField);
            }
            i++;
        }
        // 插入列的合并块
        MergeBlock mb = MergeBlock.create(colIndex,colIndex,0,1);
        e.addMerge(mb);

    }


    /**
     * For each recorded comassist field, prints the display-name value of the row's basedata
     * object; a null object adds no value for that field.
     */
    private void comAssistFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String,String>> flexProp) {
        // 动态辅助核算列值处理
        if(comAssistColFields != null){
            for (String field : comAssistColFields) {
                DynamicObject assgrp = row.getDynamicObject(field);
                Tuple2<String,String> tuple2;
                if(assgrp != null){
                    tuple2 = flexProp.get(field);
                    if(tuple2 == null){
                        // Casts to BasedataEntityType to find which property holds the name and
                        // which holds the number.
                        BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2(name,number);
                        flexProp.put(field,tuple2);
                    }
                    // Prints the value of the name property (t1) as text.
                    printRow.add(field,new TextField(assgrp.getString(tuple2.t1)));
                }
            }
        }
    }

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        // Only the main data source carries the page id that is cached for later events on this
        // thread.
        if (dataSource instanceof MainDataSource) {
            // 获取pageId并缓存起来
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel listModel = this.getListModel(pageId);
            if (listModel == null) {
                return;
            }
            // Caching happens only after the model is found, so a missing view leaves any earlier
            // cached id in place.
            ThreadCache.put(ACCOUNTBALANCE_PRINT_PAGEID_CACHE, pageId);
            FilterInfo filterInfo = listModel.getReportQueryParam().getFilter();
            // Reads the combined-assist switch from the same filter; it decides whether
            // beforeOutputWidget adds columns.
            showcomassist = filterInfo.getBoolean("showcomassist");
        }
    }

    private ReportListModel getListModel(String pageId) {
        // Looks the page up in the current session; if no view is found, null is returned and
        // every caller stops early.
        ReportView view = (ReportView)SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel)list.getReportModel();
        return listModel;
    }
}
