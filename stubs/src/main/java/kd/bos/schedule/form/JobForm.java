// Stand-in for the host platform: JobForm, written from its callers.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.standin.CallLog;

/**
 * Runs a job's task at once, on the calling thread; its state is kept under the job id (see ScheduleServiceHelper).
 * When it has ended, the plug-in the call back names gets closedCallBack with {"taskinfo": the task state as JSON},
 * as when the host's progress form closes.
 */
public class JobForm {
    public static void dispatch(JobInfo job, IFormView view, CloseCallBack callBack) {
        CallLog.record("JobForm.dispatch", job.getId(), job.getTaskClassname(), job.getParams());
        TaskInfo info = ExecutorService.getInstance().task(job.getId());
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
            task.setTaskId(job.getId());
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (Exception e) {
            info.setFailureReason(String.valueOf(e));
        } finally {
            info.setTaskEnd(true);
        }
        if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(),
                    Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(info))));
        }
    }
}
