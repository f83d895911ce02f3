/*
 * Reports an export task's progress to the schedule task store under the task id given at
 * construction. custData accumulates across calls and is resent with the latest percentage and
 * description on each update, while complete writes only the custom data.
 */
package kd.fi.gl.report.subledger.export;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.schedule.executor.ExecutorService;

public class ExportAllProgressImpl implements ExportProgress {

    private String taskId;
    private int progress;
    private String desc;
    private Map<String, Object> custData = new HashMap<>();

    public ExportAllProgressImpl(String taskId){
        this.taskId = taskId;
    }

    @Override
    public void feedbackProgress(int total, int complete) {
        // Integer percentage held to 0..99, so this method never reports 100; e.g. total 8 and
        // complete 3 give 37, complete 8 gives 99, and total 0 gives 0.
        progress = 0;
        if (total != 0) {
            progress = complete * 100 / total;
        }
        // 进度限制在0到99之间
        if(progress >= 100){
            progress = 99;
        }else if(progress < 0){
            progress = 0;
        }

        custData.put("total", String.valueOf(total));
        custData.put("complete", String.valueOf(complete));

        desc = String.format(ResManager.loadKDString("已处理 %s 张单据", "ReportExportAllProcessFormPlugin_7", "fi-gl-formplugin", new Object[0]), complete, total);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);

    }

    /**
     * Merges data into the accumulated custom data (null adds nothing) and resends it with the
     * last progress and description.
     */
    @Override
    public void feedbackCustData(Map<String, Object> data) {
        if(data != null){
            custData.putAll(data);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    /**
     * Each helper below puts one value under a fixed key and goes through feedbackCustData.
     */
    public void fail(String failMessage){
        Map<String, Object> data = new HashMap<>();
        data.put("fail", true);
        data.put("failmessage", failMessage);
        feedbackCustData(data);
    }

    public void feedbackFileUrl(String url){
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
    public void complete(){
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, custData);
    }
}
