/*
 * Feeds a print template's custom data sources for a general ledger catalogue. For the
 * "reporthead" source it builds one row of header values from the open report's filter and keeps
 * the accounting organisation and book type in instance fields. For the "reportlist" source it
 * rebuilds catalogue rows from a cached map of account to page number. The cache key uses those
 * two fields, so on this instance the head source has to be loaded before the list source, or the
 * key is built from empty strings. When nothing is cached under the key, printing stops with a
 * business exception asking for the general ledger to be printed first.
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
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 总分类账目录批量打印
 */

public class GeneralLedgerRptCataloguePrint extends AbstractPrintPlugin {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(GeneralLedgerRptCataloguePrint.class);
    /**
     * 报表头基础资料字段标记
     */
    private static final String[] headBaseDataFieldKeys = {"org", "booktype", "startperiod", "endperiod"};
    /**
     * 多币别币别字段标记
     */
    private static final String CURRENCY_HEAD = "currency";

    /**
     * 报表表体字段标记
     */
    private static final String[] reportListFieldKeys = {"account", "dot", "page"};

    /**
     * 表头核算组织、账簿类型字段标记
     */
    private static final String[] headDataFields = {"org", "booktype"};
    /**
     * 核算组织
     */
    private String org = "";
    /**
     * 账簿类型
     */
    private String booktype = "";

    /**
     * 自定义数据加载
     *
     * @param e 加载数据事件CustomDataLoadEvent
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent e) {
        super.loadCustomData(e);
        CustomDataSource dataSource = e.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        // No report model was found for the page, so the warning is logged and the data source is
        // left without rows.
        if (null == model) {
            LOGGER.warn("GeneralLedgerRptCataloguePrint model is null");
            return;
        }
        //报表头数据处理
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> field = dataSource.getQueryField();
            // Only the header keys that the helper finds among the template's query fields are
            // filled, so the template decides which header values appear.
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            List<DataRowSet> customDataRows = e.getCustomDataRows();
            customDataRows.add(dsRow);
            //表头获取核算组织，账簿类型信息为缓存做基础
            String[] headDataFieldkeys = ReportPrintHelper.getExistFileds(field, headDataFields);
            DataRowSet dataRowSet = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dataRowSet, headDataFieldkeys);
            // String.valueOf on a missing value gives the text "null", which then becomes part of
            // the cache key.
            this.org = String.valueOf(dataRowSet.getField("org"));
            this.booktype = String.valueOf(dataRowSet.getField("booktype"));
        }
        //报表体数据处理
        if ("reportlist".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field, reportListFieldKeys);
            List<DataRowSet> custDataRows = e.getCustomDataRows();
            //全从缓存取值
            String entity = dataSource.getFormId();
            // For example, form id "e", org "100" and book type "200" give the key "e_100_200";
            // the key must match exactly what was written to the cache.
            String cacheKey = entity + "_" + this.org + "_" + this.booktype;
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
            String paramStr = cache.get(cacheKey);
            // Both an absent key and an empty cached string are treated as "not printed yet".
            if (StringUtils.isEmpty(paramStr)) {
                LOGGER.warn("Cache paramStr is null or empty !");
                throw new KDBizException(ResManager.loadKDString("请先打印总分类账数据，再来打印目录。", "GeneralLedgerRptCataloguePrint_0", "fi-gl-formplugin", new Object[0]));
            }
            //恢复数据，科目和科目对应页码
            LinkedHashMap<String, Integer> mapTypes = JSON.parseObject(paramStr, LinkedHashMap.class);
            //点
            String dot = "....................................................";
            //获取存在字段的值
            for (Map.Entry<String, Integer> entry : mapTypes.entrySet()) {
                String account = entry.getKey();
                String page = entry.getValue().toString();
                DataRowSet dataRowSet = new DataRowSet();
                // Values are given in the same order as reportListFieldKeys (account, dot, page);
                // a page number of 12 is passed as the text "12".
                String[] headListField = {account, dot, page};
                ReportPrintHelper.handleCatalogary(headListField, dataRowSet, rowDataStringFields);
                custDataRows.add(dataRowSet);
            }

        }
    }
}
