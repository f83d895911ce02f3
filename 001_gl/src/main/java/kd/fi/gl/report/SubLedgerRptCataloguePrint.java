/*
 * Print plugin for the subledger catalogue. The report-head data source takes org, book type,
 * period and currency values from the report filter and remembers the org. The report-list source
 * then reads the page map that SubLedgerCataloguePlugin cached for the same form and org. It emits
 * one row per entry, holding the entry's key, a dot leader and its page number. The head must
 * therefore load before the list, and the subledger must have been printed first.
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

public class SubLedgerRptCataloguePrint extends AbstractPrintPlugin {
    private static final Log LOGGER= LogFactory.getLog(SubLedgerRptCataloguePrint.class);

    private static final String[] headBaseDataFieldKeys = {"org", "booktype"
            ,"startperiod","endperiod"};//导出头表组织、账簿类型和期间

    private static final String CURRENCY_HEAD = "currency";

    private static final String[] reportListFieldKeys = {
            "account","dot","page"
    };

    private static final String[] headDataFields = {"org"};

    /**
     * Set while loading the report head and used by the report-list branch to form the cache key,
     * so the list depends on the head loading first on this instance.
     */
    private String org="";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        ReportListModel model = ReportPrintHelper.getListModel(dataSource.getPageId());
        if (null == model) {
            LOGGER.warn("SubLedgerRptCataloguePrint model is null");
            return;
        }
        // A pageIDForPrint extra parameter repoints the model's page id before either data source
        // is filled.
        Map<String, Object> extParam = getExtParam();
        if(!extParam.isEmpty()){
            Object param = getExtParam().get("pageIDForPrint");
            if(param !=null){
                String pageIDForPrint=param.toString();
                model.setPageId(pageIDForPrint);
            }
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);

            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // Only this head row is returned to the print; the second row below just supplies the
            // org.
            customDataRows.add(dsRow);

            String[] headDataFieldkeys = ReportPrintHelper.getExistFileds(field, headDataFields);
            DataRowSet dataRowSet = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dataRowSet, headDataFieldkeys);
            // Formed the same way as in SubLedgerCataloguePlugin, so the cache key matches the one
            // written at export end.
            org = String.valueOf(dataRowSet.getField("org"));
        }

        if("reportlist".equals(dataSource.getDsName())){
            String entity = dataSource.getFormId();
            String cacheKey=entity + "_" + org;
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);

            String paramStr = cache.get(cacheKey);
            // No cached map means the subledger was not printed for this form and org, so printing
            // stops with a message asking the user to print it first.
            if(StringUtils.isEmpty(paramStr)){
                LOGGER.warn("Cache paramStr is null or empty !");
                throw new KDBizException(ResManager.loadKDString("请先打印明细分类账数据，再来打印目录。",
                        "SubLedgerRptCataloguePrint_0", "fi-gl-formplugin", new Object[0]));
            }
            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field, reportListFieldKeys);

            List<DataRowSet> custDataRows = evt.getCustomDataRows();
            // LinkedHashMap keeps the JSON order, so rows follow the order in which the subledger
            // first printed each entry. Each key, the account and assist text, fills the account
            // field.
            LinkedHashMap<String, Integer> mapTypes = JSON.parseObject(paramStr, LinkedHashMap.class);
            String dot="....................................................";
            for(Map.Entry<String, Integer> entry : mapTypes.entrySet()){
                String account = entry.getKey();
                String page=entry.getValue().toString();
                DataRowSet dataRowSet = new DataRowSet();
                String[] headListField={account,dot,page};
                // The three values follow the order of reportListFieldKeys: account, dot leader,
                // page.
                ReportPrintHelper.handleCatalogary(headListField,dataRowSet,rowDataStringFields);
                custDataRows.add(dataRowSet);
            }
        }
    }


}
