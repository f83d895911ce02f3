/*
 * Prints the assist total ledger report as one page group per distinct combination of
 * assist-accounting values. afterLoadData walks every report row and starts a new main data row
 * whenever the assist text changes. It stores two thread cache maps keyed by each group's first
 * row number: one holds the group's row range, the other its assist text. loadCustomData then runs
 * for each main row and uses that row's key to fetch the head text and the slice of report rows to
 * print, formatting amounts, rates, directions and quantities with the user's number format.
 * afterLoadData must therefore run before loadCustomData.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class AssistTotalRptPrint extends AbstractPrintPlugin {

    /**
     * Thread cache key for the map from a group's first row number to its "start-end" row range,
     * written by afterLoadData.
     */
    private static final String ROW_DATA_CACHE_KEY = "SubsiDiaryRptPrint_RowDatas";
    /**
     * Thread cache key for the map from a group's first row number to a one-element array holding
     * the group's assist text.
     */
    private static final String PAGE_HEAD_CACHE_KEY = "SubsiDiaryRptPrint_pageHead";

    private static final String[] headFieldKeys = { "id", "showassist" };

    private static final String[] rowDataStringFieldKeys = { "accountnumber", "accountname", "measureunit.name",
                                                             "currencycolumn.name", "periodid.name",
                                                             "basecurrency.name" };
    private static final String[] rowDataQtyFieldKeys = { "beginqty", "yeardebitqty", "yearcreditqty", "debitqty",
                                                          "creditqty", "endqty" };

    private static final String[] rowDataDcFieldKeys = { "begindc", "enddc" };

    private static final String[] rowDataAmountLocalFieldKeys = { "beginlocal", "debitlocal", "creditlocal",
                                                                  "yeardebitlocal", "yearcreditlocal", "endlocal" };

    private static final String[] rowDataAmountForFieldKeys = { "beginfor", "beginprice", "debitprice", "debitfor",
                                                                "creditprice", "creditfor", "yeardebitfor",
                                                                "yeardebitprice", "yearcreditfor", "yearcreditprice",
                                                                "endprice", "endfor" };

    private static final String[] rowDataDecimalFieldKeys = { "localrate" };

    private static final String SEQ = "fseq";

    private static final String[] headBaseDataFieldKeys = { "org", "orgview", "booktype", "periodtype", "startperiod",
                                                            "endperiod", "accounttable", "currencyrpt" };

    private static final String[] headMulBaseDataFieldKeys = { "measureunits" };

    private static final String CURRENCY_HEAD = "currency";

    private static final String CURRENCY_LOCAL = "basecurrency";

    private static final String CURRENCY_FOR = "currencycolumn";

    private static final String MEASUREUNITFIELD = "measureunit";

    /**
     * User number format, reloaded on each reportlist pass and handed to every amount, rate and
     * quantity handler.
     */
    private FormatObject fobj;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {

        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (model == null) {
            return;
        }

        if ("reporthead".equals(dataSource.getDsName())) {
            DataRowSet dsRow = new DataRowSet();
            // The pk id is parsed to the same integer key that afterLoadData used, so this returns
            // the assist text of the group being printed.
            Map<Integer, String[]> pageHeadAccAndAss = (Map<Integer, String[]>)ThreadCache.get(PAGE_HEAD_CACHE_KEY);
            String[] accAndAss = pageHeadAccAndAss.get(Integer.parseInt(dataSource.getPkId().toString()));
            // 处理辅助项
            dsRow.put(headFieldKeys[1], new TextField(accAndAss[0]));

            List<String> field = dataSource.getQueryField();
            // 处理基础资料
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);

            // 处理基础资料多选
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);

            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleMulBaseDataFilterInfo(filter, dsRow, headMulBaseDataFields);
            // 处理币别
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            customDataRows.add(dsRow);
        } else if ("reportlist".equals(dataSource.getDsName())) {
            // Range map from afterLoadData; the pk id picks this group's entry.
            Map<Integer, String> rowDatasMap = (Map<Integer, String>)ThreadCache.get(ROW_DATA_CACHE_KEY);
            int index = Integer.parseInt(dataSource.getPkId().toString());
            String dataIndexs = rowDatasMap.get(index);
            // The range has a zero-based start and an exclusive end, so "2-5" reads 3 rows
            // starting at index 2.
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);
            int length = Integer.parseInt(indexStr[1]) - startIndex;

            DynamicObjectCollection ds = model.getRowData(startIndex, length);
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field, rowDataStringFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);
            String[] rowDataDcFields = ReportPrintHelper.getExistFileds(field, rowDataDcFieldKeys);
            String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(field, rowDataDecimalFieldKeys);

            fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
            // Quantity columns are filled only when the filter's showqty flag is set.
            boolean showqty = filter.getBoolean("showqty");
            String basecurrency = filter.getString("currency");
            // When the filter's currency is basecurrency, foreign currency amounts are skipped,
            // and the foreign currency name is blanked if the template queries that field.
            boolean noForAmount = CURRENCY_LOCAL.equals(basecurrency);
            // The sequence counter is local to this pass, so numbering restarts at 1 in every
            // group.
            int temp = 1;
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            for (DynamicObject rowData : ds) {
                // 处理固定项
                DataRowSet printRow = new DataRowSet();
                printRow.put(SEQ, new TextField(String.valueOf(temp)));
                temp += 1;
                // 处理字符串
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);

                // 处理本位币
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj,
                    CURRENCY_LOCAL, false, rowDataAmountLocalFields);

                // 处理原币
                if (noForAmount) {
                    if (field.contains(CURRENCY_FOR + ".name")) {
                        printRow.put(CURRENCY_FOR + ".name", new TextField(""));
                    }
                } else {
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj,
                        CURRENCY_FOR, false, rowDataAmountForFields);
                }

                // 处理本位币汇率
                ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj, false, rowDataDecimalFields);

                // 处理借贷方向
                ReportPrintHelper.handleDcFields(rowData, printRow, rowDataDcFields);

                // 处理数量
                if (showqty) {
                    ReportPrintHelper.handleQtyFields(rowData, printRow, false, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                }
                customDataRows.add(printRow);
            }
        }
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);

        PrtDataSource dataSource = e.getDataSource();

        // Only the main data source is regrouped; each of its rows becomes one printed group.
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource)dataSource).getPageId();
            ReportListModel model = ReportPrintHelper.getListModel(pageId);
            if (model == null) {
                return;
            }

            Map<String, Object> extParam = getExtParam();
            // A pageID in the extra parameters swaps in the task result cached for that page id
            // under the reportlistap key, before any rows are read.
            if (!extParam.isEmpty()) {
                Object param = getExtParam().get("pageID");
                if (param != null) {
                    String pageIDForPrint = param.toString();
                    model.setReportTaskResult(
                        model.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
                }
            }

            Map<String, String> keyToCaption = getKeyToCaption(model);

            // All rows are read at once because grouping compares each row's assist text with the
            // previous row's.
            DynamicObjectCollection rowDatas = model.getRowData(0, model.getRowCount());

            // 主表数据集信息
            // key-分页首行行号; value-"起始行-结束行"
            Map<Integer, String> rowIndexsByPage = new HashMap<>(1);

            // 辅助项集
            Map<Integer, String[]> pageToaccAndass = new HashMap<>(1);

            // Starting from "null" makes the first row open a group, unless its assist text is
            // "null" in some letter case.
            String tempStr = "null";
            int key = 1;
            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject rowData : rowDatas) {
                String assistVal = getAssistVal(keyToCaption, rowData);
                int rowNo = rowData.getInt(SEQ);
                // A change in assist text closes the previous group and opens one at this row.
                // Example with fseq 1 to 5 and texts A, A, B, B, B: row 1 opens group 1 but stores
                // no range because key equals rowNo; row 3 stores 1 -> "0-2" and opens group 3;
                // after the loop 3 -> "2-5". Ranges use key - 1 as the start index, so fseq must
                // equal position + 1.
                if (!assistVal.equalsIgnoreCase(tempStr)) {
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        rowIndexsByPage.put(key, key - 1 + "-" + (rowNo - 1));
                    }
                    DataRowSet dsRow = new DataRowSet();
                    tempStr = assistVal;
                    key = rowNo;
                    pageToaccAndass.put(key, new String[] {assistVal});
                    // headFieldKeys[0] is id; the row number put here is the key both cached maps
                    // use for this group.
                    dsRow.put(headFieldKeys[0], new TextField(rowNo + ""));// 行号
                    dataRows.add(dsRow);
                }

            }
            e.setDataRowSets(dataRows);
            // The last group is closed after the loop and ends at the row count; with no rows both
            // maps stay empty and no main rows are produced.
            if (!rowDatas.isEmpty()) {
                rowIndexsByPage.put(key, key - 1 + "-" + rowDatas.size());
            }
            ThreadCache.put(ROW_DATA_CACHE_KEY, rowIndexsByPage);
            ThreadCache.put(PAGE_HEAD_CACHE_KEY, pageToaccAndass);
        }
    }

    /**
     * Builds the assist text from caption：value pairs joined by a full-width semicolon, e.g.
     * "Dept：X；Project：Y". Base data values contribute their name and other values are used as they
     * are. Null or empty values are left out, so a row with no assist values gives an empty string
     * and groups with other such rows.
     */
    private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
        List<String> allAssistVal = new ArrayList<>(keyToCaption.size());
        for (Map.Entry<String, String> entry : keyToCaption.entrySet()) {
            StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
            Object assistObj = rowData.get(entry.getKey());
            if (assistObj instanceof DynamicObject) {
                DynamicObject assistDyn = (DynamicObject)assistObj;
                sb.append(assistDyn.getString("name"));
                allAssistVal.add(sb.toString());
            } else {
                if (null != assistObj && !"".equals(assistObj)) {
                    sb.append(assistObj);
                    allAssistVal.add(sb.toString());
                }
            }
        }
        return String.join("；", allAssistVal);
    }

    /**
     * Collects the captions of visible columns, starting at the second column and ending before
     * accountnumber; these are taken as the assist columns. Returns them in a LinkedHashMap sorted
     * by field key in descending order, so every row lists its assists in the same order.
     */
    private Map<String, String> getKeyToCaption(final ReportListModel listModel) {
        List<AbstractReportColumn> listColumns = listModel.getColumns();
        Map<String, String> keyToCaption = new HashMap<>(listColumns.size());
        // Index 0 is skipped. A hidden accountnumber column does not end the loop, because the
        // hidden check runs first.
        for (int i = 1; i < listColumns.size(); i++) {
            ReportColumn column = (ReportColumn)listColumns.get(i);
            String key = column.getFieldKey();
            if(column.isHide())
            	continue;
            if ("accountnumber".equals(key)) {
                break;
            }

            String caption = column.getCaption().getLocaleValue();
            keyToCaption.put(key, caption);
        }

        // Reverse key order: keys "b" and "a" give "b" first. The merge function never fires
        // because the source map's keys are already unique.
        return keyToCaption.entrySet().stream().sorted((o1, o2) -> o2.getKey().compareTo(o1.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> newValue,
                LinkedHashMap::new));
    }
}
