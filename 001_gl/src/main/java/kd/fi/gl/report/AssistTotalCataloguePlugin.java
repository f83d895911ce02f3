/*
 * Records, while a report is printed, the page on which each assist item first appears, and saves
 * that map to the distributed report cache when export ends. loadCustomData reads org and booktype
 * from the report filter for the reporthead data source. afterOutputWidget tracks the Text12 value
 * page by page, and endExport writes the map as JSON under a key built from the form id, org and
 * booktype. These fields are shared across the callbacks, so org and booktype must be loaded
 * before endExport builds the key.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 核算项目汇总账目录
 */
public class AssistTotalCataloguePlugin extends AbstractPrintPlugin {
    private static final Log LOGGER = LogFactory.getLog(SubsiDiaryCataloguePlugin.class);
    /**
     * Insertion-ordered map from assist value to its 1-based start page.
     */
    private Map<String, Integer> startPageMap = new LinkedHashMap<>(6);
    private static final String ASSIST = "Text12";
    private static final String[] headBaseDataFieldKeys = {"org", "booktype"};
    private static final String EMPTY = "";
    /**
     * Marker meaning no Text12 widget has been output yet; pages before the first one are not
     * recorded.
     */
    private String assist = "nullvalue";
    private String org = EMPTY;
    private String booktype = EMPTY;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model;
        // Without a list model for the page nothing is loaded, and org and booktype keep their
        // initial values.
        if ((model = ReportPrintHelper.getListModel(pageId)) == null) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            org = String.valueOf(dsRow.getField("org"));
            booktype = String.valueOf(dsRow.getField("booktype"));
        }
    }

    @Override
    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
        String widgetKey = evt.getWidgetKey();
        int pageIndex = evt.getPageIndex();
        if (ASSIST.equals(widgetKey)) {
            TextField outputValue = (TextField) evt.getOutputValue();
            assist = (String) outputValue.getValue();
        }
        // assist keeps the last value seen, and only the first page for each value is stored: a
        // value first output on pageIndex 0 is stored as 1.
        if (!"nullvalue".equals(assist) && !this.startPageMap.containsKey(String.valueOf(assist))) {
            this.startPageMap.put(String.valueOf(assist), pageIndex + 1);
        }
    }

    @Override
    public void endExport(EndExportEvent evt) {
        String entity = evt.getPrtAttach().getFormId();
        // For form F, org O and booktype B the key is F_O_B, so each org and book pair gets its
        // own entry.
        String cacheKey = entity + '_' + org + '_' + booktype;
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        cache.put(cacheKey, SerializationUtils.toJsonString(this.startPageMap));
        if (DebugTrace.enable()) {
            LOGGER.info("This is AssistTotalCataloguePlugin cacheValue:" + SerializationUtils.toJsonString(this.startPageMap));
        }
    }

}
