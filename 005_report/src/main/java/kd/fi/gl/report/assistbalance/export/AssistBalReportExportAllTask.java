/*
 * Runs as a scheduled task that exports the whole assist balance report to files. It rebuilds the
 * query parameters from the base64 string in the task map and finds the report list on the parent
 * page's view. One progress object is wired into both the view and the export option. The task
 * then reports either the download links or an empty-data reason. The progress object is completed
 * in the finally block whether or not the export succeeded.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.export.ExportOption;

public class AssistBalReportExportAllTask extends AbstractTask {
    protected final static String REPORT_LIST_AP = "reportlistap";
    private ExportProgress exportProgress;
    private static final Log logger = LogFactory.getLog(AssistBalReportExportAllTask.class);

    public ExportProgress getExportProgress() {
        // Created lazily once per task, so the view, the export option and the finally block all
        // share the same instance.
        if (exportProgress == null) {
            exportProgress = new AssistBalExportProgressImpl(taskId);
        }
        return exportProgress;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String queyrparam = (String) map.get("queryparam");
        String pageId = (String) map.get("parentpageid");

        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queyrparam);
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        ReportList list = (ReportList) view.getControl(REPORT_LIST_AP);
        view.setExportProgress(getExportProgress());
        try {
            ExportOption exportOption = new ExportOption();
            // Uses the field directly because the getExportProgress call above has already set it.
            exportOption.setExportProgress(exportProgress);
            Context context = AssistBalReportExporter.exportAssistBal(queryParam, list, exportOption);
            List<String> urls = (List) context.query("downloadUrl");
            if (CollectionUtils.isNotEmpty(urls)) {
                int totalCount = (Integer) context.query("totalCount");
                // Reporting the total as complete pushes the percent to its cap of 99 and records
                // the full count in custData.
                exportProgress.feedbackProgress(totalCount, totalCount);
                Map<String, Object> custData = new HashMap<>();
                custData.put("downloadurl", urls);
                exportProgress.feedbackCustData(custData);
        } else {
                // No download links means nothing was written, so zero counts and a reason are
                // sent instead of links.
                Map<String, Object> custData = new HashMap<>();
                custData.put("complete", 0);
                custData.put("total", 0);
                custData.put("failReason", ResManager.loadKDString("数据为空，不能引出。", "ReportExportAllTask_2", "fi-gl-formplugin"));
                exportProgress.feedbackCustData(custData);
            }
        } catch (Exception e) {
            logger.error("assistbalreport exportall task failed:" + e.getMessage(), e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        } finally {
            getExportProgress().complete();
        }

    }
}
