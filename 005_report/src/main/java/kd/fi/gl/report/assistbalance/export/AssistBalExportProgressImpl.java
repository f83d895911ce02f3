/*
 * Reports export progress for one scheduled task by writing a percent, a text line and a
 * custom-data map through the task DAO. Every feedback call merges into the same custData map, so
 * keys such as total, complete, downloadurl or fail pile up until complete() stores the final map.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.schedule.executor.ExecutorService;

public class AssistBalExportProgressImpl implements ExportProgress {
    private String taskId;
    private int progress;
    private String desc;
    private Map<String, Object> custData = new HashMap<>();

    public AssistBalExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }
    @Override
    public void feedbackProgress(int total, int complete) {
        // The percent uses integer division, so 50 of 200 gives 25 and a total of 0 gives 0. A
        // finished count gives 100 but is held at 99, so this method never reports 100.
        progress = 0;
        if (total != 0) {
            progress = complete * 100 / total;
        }
        if (progress >= 100) {
            progress = 99;
        } else if (progress < 0) {
            progress = 0;
        }

        custData.put("total", String.valueOf(total));
        custData.put("complete", String.valueOf(complete));
        desc = String.format(ResManager.loadKDString("已处理 %s 张单据", "ReportExportAllProcessFormPlugin_7", "fi-gl-formplugin"), complete);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    @Override
    public void feedbackCustData(Map<String, Object> data) {
        if (data != null) {
            this.custData.putAll(data);
        }
        // Reuses the last percent and text, so a call made before any feedbackProgress sends
        // progress 0 and a null description.
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    public void fail(String failMessage) {
        Map<String, Object> data = new HashMap<>();
        data.put("fail", true);
        data.put("failmessage", failMessage);
        feedbackCustData(data);
    }

    public void feedbackFileUrl(String url) {
        Map<String, Object> data = new HashMap<>();
        data.put("downloadurl", url);
        feedbackCustData(data);
    }

    public void feedbackLogId(Object logId) {
        Map<String, Object> data = new HashMap<>();
        data.put("logid", logId);
        feedbackCustData(data);
    }

    @Override
    public void complete() {
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId,custData);
    }
}
