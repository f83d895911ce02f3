/*
 * Runs the subledger export-all as a scheduled task. It decodes the org ids and the report query
 * from Base64-serialized task parameters, finds the report list on the parent page held in the
 * session, and calls SubLedgerExporter.export with progress going to an ExportAllProgressImpl.
 * Afterwards it posts either the download URLs or a failure reason, then reports total of total;
 * the finally block completes the progress if it was created.
 */
package kd.fi.gl.report.subledger.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.report.export.ExportOption;

public class SubLedgerExportAllTask extends AbstractTask {

    protected static final String REPORT_LIST_AP = "reportlistap";
    /**
     * 进度条对象,由任务id唯一定位
     */
    private ExportProgress exportProgress;

    /**
     * Created lazily with this task's id; execute calls it while building the option, so the field
     * is non-null where it is used directly afterwards.
     */
    public ExportProgress getExportProgress(){
        if(exportProgress == null){
            exportProgress = new ExportAllProgressImpl(taskId);
        }
        return exportProgress;
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try{
            String selectobj = (String) map.get("selectobj");
            Map<String, Object> mapObj = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(selectobj);
            List<Long> orgId = (List<Long>)mapObj.get("orgIdList");

            String pageId = (String) map.get("parentpageid");
            ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
            ReportList list = (ReportList) view.getControl(REPORT_LIST_AP);

            String queyrparam =  (String)map.get("queryparam");
            ReportQueryParam queryParam = (ReportQueryParam)SerializationUtils.deSerializeFromBase64(queyrparam);

            // Sorts the deserialized list in place, so org ids reach the exporter in ascending
            // order.
            orgId.sort(Long::compareTo);
            Long[] orgIds = orgId.toArray(new Long[0]);

            ExportOption exportOption = new ExportOption();
            exportOption.setSplitByOrg(false);
            exportOption.setExportProgress(getExportProgress());
            exportOption.setRecycleRowStorage(true);
            exportOption.setEntityID("gl_rpt_subledger");
            Context context = SubLedgerExporter.export(list, exportOption, queryParam.getFilter(), orgIds);

            int total = Optional.ofNullable(context.query("totalCount")).map(Integer.class::cast).orElse(0);

            List<String> urls = (List<String>) context.query("downloadUrl");
            // The URLs go under downloadurl as a list; when there are none, a failReason message
            // is sent instead.
            if (CollectionUtils.isNotEmpty(urls)) {
                Map<String, Object> data = new HashMap<>();
                data.put("downloadurl", urls);
                exportProgress.feedbackCustData(data);
            } else {
                exportProgress.feedbackCustData(JsonObjectAdapter.getEmpty().registerContext("failReason", ResManager.loadKDString("数据为空，不能引出。", "ReportExportAllTask_2", "fi-gl-formplugin", new Object[0])).getSource());
            }

            // With ExportAllProgressImpl this shows at most 99; e.g. total 40 gives 99 and total 0
            // gives 0.
            exportProgress.feedbackProgress(total, total);
        }finally {
            // Null only if an exception was thrown before getExportProgress ran, such as during
            // deserialization or the view lookup.
            if(exportProgress != null){
                exportProgress.complete();
            }
        }
    }
}
