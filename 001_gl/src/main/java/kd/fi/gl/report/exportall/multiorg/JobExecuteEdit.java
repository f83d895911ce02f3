/*
 * Drives the job progress form: a progress bar polls the scheduled task named by the TaskID custom
 * parameter and reports each stage to a listener. The listener and job-info class names arrive as
 * custom parameters and are created by reflection on every event, falling back to
 * DefaultJobExecuteListener, so each listener instance serves a single event. Cancel sets a
 * stopped flag in the page cache that makes later polls return early; moving to background closes
 * the view between its before and after events.
 */
package kd.fi.gl.report.exportall.multiorg;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.report.exportall.multiorg.info.JobExecuteInfo;
import kd.fi.gl.report.exportall.multiorg.info.JobFormMetaData;
import kd.fi.gl.report.exportall.multiorg.joblistener.DefaultJobExecuteListener;
import kd.fi.gl.report.exportall.multiorg.joblistener.ExecuteProgressEvent;
import kd.fi.gl.report.exportall.multiorg.joblistener.JobExecuteEvent;

/**
 * 任务进度界面（gl_jobexecutor）：打开方派发好任务后，以参数传入任务id、任务信息类（JobExecuteInfo）
 * 和监听类（JobExecuteListener，缺省为 DefaultJobExecuteListener）；进度条轮询任务状态并把各阶段事件交给监听。
 * “转后台”按钮关闭界面、任务继续执行；“取消”按钮中止任务。
 */
public class JobExecuteEdit extends AbstractFormPlugin implements ProgresssListener {
    private static final JobExecuteFormSchema SCHEMA = JobExecuteFormSchema.INSTANCE;
    /**
     * Page-cache value that marks the job as cancelled on this form; onProgress stops reporting
     * once it is set.
     */
    private static final String STOPPED = "stopped";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((ProgressBar) getControl(SCHEMA.progressBar.toString())).addProgressListener(this);
        addClickListeners(SCHEMA.Button_ToBackGround.toString(), SCHEMA.Button_Cancel.toString());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fired once the form is bound, ahead of the first progress poll.
        fire(l -> l.beforeExecuted(new JobExecuteEvent(this, task())));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SCHEMA.Button_ToBackGround.toString().equals(key)) {
            fire(l -> l.beforeBackgrounded(new JobExecuteEvent(this, task())));
            // The view closes between the two events while the task itself keeps running.
            getView().close();
            fire(l -> l.afterBackgrounded(new JobExecuteEvent(this, task())));
        } else if (SCHEMA.Button_Cancel.toString().equals(key)) {
            fire(l -> l.beforeSuspended(new JobExecuteEvent(this, task())));
            // This method makes no call to the scheduler; stopping further progress reports
            // depends on this flag alone.
            getPageCache().put(SCHEMA.Flag_JobStatus.toString(), STOPPED);
            fire(l -> l.afterSuspended(new JobExecuteEvent(this, task())));
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        if (STOPPED.equals(getPageCache().get(SCHEMA.Flag_JobStatus.toString()))) {
            return;
        }
        TaskInfo task = task();
        // With no TaskID parameter task() returns null, and the poll leaves the bar unchanged.
        if (task == null) {
            return;
        }
        evt.setProgress(task.getProgress());
        fire(l -> l.onExecuteProgress(new ExecuteProgressEvent(this, task, evt)));
        // Once the task reports its end, afterExecuted and afterCompleted fire, then exactly one
        // of afterFailed or afterSuccess.
        if (task.isTaskEnd()) {
            JobExecuteEvent end = new JobExecuteEvent(this, task);
            fire(l -> l.afterExecuted(end));
            fire(l -> l.afterCompleted(end));
            // A null or empty failure reason counts as success.
            boolean failed = task.getFailureReason() != null && !task.getFailureReason().isEmpty();
            fire(l -> {
                if (failed) {
                    l.afterFailed(end);
                } else {
                    l.afterSuccess(end);
                }
            });
        }
    }

    public String getTaskId() {
        Object taskId = getView().getFormShowParameter().getCustomParam(SCHEMA.Param_TaskID.toString());
        return taskId == null ? null : taskId.toString();
    }

    public JobExecuteInfo jobExecuteInfo() {
        // Creates a fresh instance of the class named in the JobExecuteInfo parameter, or returns
        // null when that parameter is missing.
        return newInstance(getView().getFormShowParameter().getCustomParam(SCHEMA.Param_JobExecuteInfo.toString()), null);
    }

    public JobFormMetaData jobMetaData() {
        return jobExecuteInfo().jobMetaData();
    }

    private TaskInfo task() {
        String taskId = getTaskId();
        return taskId == null ? null : ScheduleServiceHelper.queryTask(taskId);
    }

    private void fire(Consumer<JobExecuteListener> event) {
        event.accept(newInstance(getView().getFormShowParameter().getCustomParam(SCHEMA.Param_JobExecuteListener.toString()),
                new DefaultJobExecuteListener()));
    }

    /**
     * A null class name gives defaultValue; a missing class or an unusable no-arg constructor
     * becomes an IllegalArgumentException carrying the class name. The cast is unchecked, so a
     * class of the wrong type surfaces at the caller as a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Object className, T defaultValue) {
        if (className == null) {
            return defaultValue;
        }
        try {
            return (T) Class.forName(className.toString()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className.toString(), e);
        }
    }
}
