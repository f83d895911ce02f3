/*
 * During a print export, records the page on which each account first appears, for use as a
 * catalogue. loadCustomData captures the organization and book type from the report head's filter.
 * afterOutputWidget scans each printed "DataGrid" and maps account number plus name to a 1-based
 * page. endExport writes that map as JSON to the distributed report cache, under a key built from
 * the form ID, organization and book type. The "reporthead" data source must load before
 * endExport; otherwise the key is built from empty strings.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputGridEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * @Description 总账明细表自定义目录
 **/
public class GeneralLedgerCataloguePlugin extends AbstractPrintPlugin {

    private static final Log LOGGER = LogFactory.getLog(GeneralLedgerCataloguePlugin.class);

    /**
     * LinkedHashMap keeps first-seen order, so the JSON lists accounts in print order.
     */
    private Map<String, Integer> startPageMap;
    private static final String EMPTY = "";
    /**
     * Holds the most recent account text; it is reset only when a later row has both a number and
     * a name.
     */
    private String account = EMPTY;

    /**
     * Only the head fields that the data source actually queries are resolved.
     */
    private static final String[] headBaseDataFieldKeys = new String[] { "org", "booktype" };

    private String org = EMPTY;
    private String booktype = EMPTY;

    public GeneralLedgerCataloguePlugin() {
        super();
        startPageMap = new LinkedHashMap<>(6);
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        // Without a list model for this page, nothing is captured and the key parts stay empty.
        if (model == null) {
            return;
        }

        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);

            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            DataRowSet dsRow = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            // String.valueOf turns a missing head field into the text "null".
            this.org = String.valueOf(dsRow.getField("org"));
            this.booktype = String.valueOf(dsRow.getField("booktype"));
        }
    }

    @Override
    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
        int pageIndex = evt.getPageIndex();
        if ("DataGrid".equals(evt.getWidgetKey())) {
            // Cell 1 holds the account number and cell 2 the account name.
            for (int i = 0; i < ((AfterOutputGridEvent) evt).getWidget().getOutputRows().size(); i++) {// 遍历行的数量
                AbstractPWGridCell accountNumberCell = ((AfterOutputGridEvent) evt).getWidget().getOutputRow(i).getCell(1);
                AbstractPWGridCell accountNameCell = ((AfterOutputGridEvent) evt).getWidget().getOutputRow(i).getCell(2);
                if (null != accountNumberCell && null != accountNameCell) {
                    String accountNumber = accountNumberCell.getOutputText();
                    String accountName = accountNameCell.getOutputText();
                    // Rows missing either the number or the name are skipped.
                    if (StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(accountName)) {
                        continue;
                    } else {
                        this.account = accountNumber + accountName;
                    }

                    // Skips the column-header row, whose joined text equals the localized header
                    // caption.
                    if (this.account.equals(ResManager.loadKDString("科目编码科目名称", "GeneralLedgerCataloguePlugin_0", "fi-gl-formplugin", new Object[0]))) {
                        continue;
                    }
                    // Only the first page is kept: if an account prints at page indexes 2 and 3,
                    // the map stores 3.
                    if (!startPageMap.containsKey(this.account)) {
                        // pageIndex starts at 0, so adding 1 gives the printed page number.
                        startPageMap.put(this.account, pageIndex + 1);
                    }

                }
            }
        }
    }

    @Override
    public void endExport(EndExportEvent evt) {
        String entity = evt.getPrtAttach().getFormId();
        // For example, form "F", organization "O" and book type "B" give the key "F_O_B"; the
        // reader must build the same key.
        String cacheKey = entity + "_" + org + "_" + booktype;
        final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        cache.put(cacheKey, SerializationUtils.toJsonString(this.startPageMap));
        LOGGER.info("This is GeneralLedgerCataloguePlugin cacheValue:" + SerializationUtils.toJsonString(this.startPageMap));
    }

}
