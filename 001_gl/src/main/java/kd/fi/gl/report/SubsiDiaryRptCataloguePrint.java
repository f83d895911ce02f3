/*
 * Fills the custom data sources of a catalogue print for the subsidiary ledger report. The
 * "reporthead" source gets one row of filter values (base data, currency name, flex-field text)
 * and, as a side effect, stores the org and book type values in instance fields. The "reportlist"
 * source then builds a cache key from those fields and turns a cached JSON map of
 * account-and-assist keys to page numbers into one catalogue row per entry. So reporthead must be
 * loaded before reportlist on the same plugin instance; otherwise the key is built from the
 * initial empty strings.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class SubsiDiaryRptCataloguePrint extends AbstractPrintPlugin {

    private static final Log LOGGER = LogFactory.getLog(SubsiDiaryRptCataloguePrint.class);
    private static final String[] headBaseDataFieldKeys = new String[] { "org", "booktype", "startperiod", "endperiod" };
    private static final String CURRENCY_HEAD = "currency";
    private static final String FLEX_FIELD = "flexfield";
    private static final String[] reportListFieldKeys = new String[] { "account", "assistvalue", "dot", "page" };
    private static final String[] headDataFields = new String[] { "org", "booktype" };
    /**
     * Written by the reporthead branch and read by the reportlist branch to build the cache key;
     * both stay empty strings until reporthead has run.
     */
    private String org = "";
    private String booktype = "";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);

        CustomDataSource dataSource = evt.getDataSource();

        String pageId = dataSource.getPageId();
        // Without a list model for the page the method returns before adding rows, so every data
        // source stays empty.
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (null == model) {
            LOGGER.warn("SubsiDiaryRptCataloguePrint model is null");
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();

            List<String> field = dataSource.getQueryField();
            // Only those of the four keys that the template actually queries are filled.
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();

            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);

            String resultString = ReportPrintHelper.getFlexField(filter);

            dsRow.add("showassist", new TextField(resultString));

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            customDataRows.add(dsRow);
            // A second, separate row set is used only to read org and book type; it is never added
            // to the output rows.
            String[] headDataFieldkeys = ReportPrintHelper.getExistFileds(field, headDataFields);
            DataRowSet dataRowSet = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dataRowSet, headDataFieldkeys);
            // String.valueOf turns a null field into the text "null", which then becomes part of
            // the cache key.
            org = String.valueOf(dataRowSet.getField("org"));
            booktype = String.valueOf(dataRowSet.getField("booktype"));
        }

        if ("reportlist".equals(dataSource.getDsName())) {
            String entity = dataSource.getFormId();
            // Example: form id F, org "100" and book type "1" give the key "F_100_1"; the cached
            // entry must exist under exactly these pieces.
            final String cacheKey = entity + '_' + org + '_' + booktype;

            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
            final String paramStr = cache.get(cacheKey);

            // An absent or empty cache entry stops the print with a business exception that tells
            // the user to print the detail ledger data first.
            if (StringUtils.isEmpty(paramStr)) {
                LOGGER.warn("Cache paramStr is null or empty !");
                throw new KDBizException(ResManager.loadKDString("请先打印辅助明细账数据，再来打印目录。", "SubsiDiaryRptCataloguePrint_0", "fi-gl-formplugin"));
            }

            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field, reportListFieldKeys);
            List<DataRowSet> custDataRows = evt.getCustomDataRows();
            // Fixed leader text put into the dot column of every catalogue row.
            String dot = "..........................";

            // The LinkedHashMap keeps the JSON key order, so catalogue rows come out in the order
            // the entries were cached.
            LinkedHashMap<String, Integer> mapTypes = JSON.parseObject(paramStr, LinkedHashMap.class);
            for (Map.Entry<String, Integer> entry : mapTypes.entrySet()) {
                // Each key is split at its first ASCII semicolon: "1001 Cash;Customer：A" gives
                // account "1001 Cash" and assist value "Customer：A". A key with no semicolon makes
                // indexOf return -1, and substring then throws.
                String account = entry.getKey().substring(0, entry.getKey().indexOf(";"));
                String assistValue = entry.getKey().substring(account.length() + 1);
                String page = entry.getValue().toString();

                DataRowSet dataRowSet = new DataRowSet();

                String[] headListField = new String[] { account, assistValue, dot, page};

                // The four values are handed over in the same order as reportListFieldKeys.
                ReportPrintHelper.handleCatalogary(headListField, dataRowSet, rowDataStringFields);

                custDataRows.add(dataRowSet);
            }
        }
    }

}
