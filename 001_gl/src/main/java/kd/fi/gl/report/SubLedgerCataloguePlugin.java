/*
 * Print plugin that, while the subledger prints, notes the first page on which each account and
 * common-assist combination appears. At export end it stores that map as JSON in the distributed
 * report cache, where SubLedgerRptCataloguePrint reads it to build a catalogue. The report-head
 * data source must load first: it sets the org used in the cache key and the assist grouping the
 * page keys need, and widgets output before it are ignored. Account and comassist widget values
 * fill an SLPrintPageKey; once it is full, its text is mapped to a one-based page number and a
 * fresh key is started.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.subledger.print.SLPrintPageKey;

public class SubLedgerCataloguePlugin extends AbstractPrintPlugin {

    private static final Log LOGGER= LogFactory.getLog(SubLedgerCataloguePlugin.class);

    /**
     * Insertion order follows print order, so the catalogue lists entries in the order they were
     * first printed.
     */
    private final Map<String, Integer> startPageMap= new LinkedHashMap(6);
    private static final String ACCOUNT="Text5";
    private static final String[] headBaseDataFieldKeys = {"org", "booktype"};//导出头表组织和账簿类型

    private static final String EMPTY="";
    private List<CommonAssist> comAssistForGroup;
    /**
     * Part of the cache key in endExport; stays empty if the report head never loaded.
     */
    private String org=EMPTY;
    private boolean isLoadCustomData=false;
    /**
     * Key being filled for the group now printing; cleared once full so getCurPageKey starts a new
     * one.
     */
    private SLPrintPageKey curPageKey;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (model == null) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            comAssistForGroup =
                    ComAssistTable.get(filter.getLong("accounttable")).getComAssistForGroup(filter.getBoolean("showsumcomassist"));
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            // Built with String.valueOf just as SubLedgerRptCataloguePrint builds its org, so the
            // two cache keys agree.
            org = String.valueOf(dsRow.getField("org"));
            isLoadCustomData=true;
        }
    }

    @Override
    public void afterOutputWidget(AfterOutputWidgetEvent evt){
        if(!isLoadCustomData){
            return;
        }
        String widgetKey = evt.getWidgetKey();
        int pageIndex = evt.getPageIndex();
        // This local shadows the field; the field is created lazily here and nulled below once a
        // key is complete.
        SLPrintPageKey curPageKey = getCurPageKey();
        if (ACCOUNT.equals(widgetKey)) {
            curPageKey.setAccount((String)((TextField)evt.getOutputValue()).getValue());
        } else if(widgetKey.startsWith("comassist")) {
            // Widget numbers start at 1 and slots at 0, e.g. comassist3 fills slot 2; empty values
            // leave the slot unfilled.
            int comAssistIndex=Integer.parseInt(widgetKey.replace("comassist", EMPTY));
            String value= (String)((TextField)evt.getOutputValue()).getValue();
            if(StringUtils.isNotEmpty(value)){
                curPageKey.setComAssistValue(comAssistIndex-1,value);
            }
        }
        SLPrintPageKey.FillStatus fillStatus = curPageKey.getFillStatus();
        String curPageKeyStr;
        // Only the first page a combination appears on is kept; later pages with the same key add
        // nothing.
        if(fillStatus== SLPrintPageKey.FillStatus.FULL&& !startPageMap.containsKey(curPageKeyStr=curPageKey.toString())){
            this.curPageKey=null;
            //页码从1开始
            startPageMap.put(curPageKeyStr, pageIndex+1);
        }
    }

    private SLPrintPageKey getCurPageKey() {
        if(curPageKey==null){
            curPageKey=new SLPrintPageKey(comAssistForGroup);
        }
        return curPageKey;
    }


    @Override
    public void endExport(EndExportEvent evt){
        String entity = evt.getPrtAttach().getFormId();
        String cacheKey=entity + "_" + org;
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        // Overwrites any map stored earlier for the same form and org.
        cache.put(cacheKey,SerializationUtils.toJsonString(startPageMap));
        if(DebugTrace.enable()){
            LOGGER.info("This is SubLedgerCataloguePlugin cacheValue:"+ SerializationUtils.toJsonString(startPageMap));
        }
    }
}
