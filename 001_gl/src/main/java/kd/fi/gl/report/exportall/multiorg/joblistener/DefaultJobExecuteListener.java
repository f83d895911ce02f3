/*
 * Drives the job progress form from job events. Before execution it fills the title and unit
 * labels and starts the progress bar. On each progress report it refreshes the title, status and
 * counters. On suspension, completion, failure or success it shows the matching message, stops the
 * bar or disables the to-background button. Every handler casts the event source to
 * JobExecuteEdit.
 */
package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.util.GLApp;

public class DefaultJobExecuteListener extends BaseJobExecuteListener {
    /**
     * Holds the form's control keys; it is the same instance the methods also reach through
     * JobExecuteFormSchema.INSTANCE.
     */
    private static final JobExecuteFormSchema schema = JobExecuteFormSchema.INSTANCE;

    @Override
    public void beforeExecuted(JobExecuteEvent e) {
        super.beforeExecuted(e);
        // The title is built from the task re-queried by id. Export metadata can therefore name
        // the organization if the task data already holds it.
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.title.toString()))
                .setText(edit.jobMetaData().title(ScheduleServiceHelper.queryTask(edit.getTaskId())));
        // Unit labels are filled only for jobs with sub-tasks, which are the same jobs whose
        // counter panel appears on progress.
        if (edit.jobExecuteInfo().haveSubTask()) {
            ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.onGoingUnit.toString())).setText(edit.jobMetaData().unit());
            ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.totalUnit.toString())).setText(edit.jobMetaData().unit());
        }
        // The sub-task panel starts hidden and is revealed by the first progress report that
        // carries task data.
        edit.getView().setVisible(false, new String[]{JobExecuteFormSchema.INSTANCE.subTaskPanel.toString()});
        ((ProgressBar) edit.getControl(schema.progressBar.toString())).start();
    }

    @Override
    public void onExecuteProgress(ExecuteProgressEvent e) {
        super.onExecuteProgress(e);
        showJobProcessDetail(e);
    }

    private void showJobProcessDetail(ExecuteProgressEvent e) {
        TaskInfo taskInfo = e.getTaskInfo();
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        // A report without task data leaves the form unchanged, since the title suffix and
        // counters come from that data.
        if (e.getTaskInfo().getData() == null) {
            return;
        }
        JsonObjectAdapter returnData = JsonObjectAdapter.fromJson(taskInfo.getData());

        String title = edit.jobMetaData().title(taskInfo);

        // Status starts as the initializing text. Once progress exceeds zero, the task description
        // is appended after a full-width colon and the status switches to running. For example,
        // progress 0 keeps the plain title, while progress 5 with description d gives title plus
        // "：d".
        String taskStatus = ResManager.loadKDString("初始化资源", "JobExecuteEdit_6",
                GLApp.instance.formpluginModule());
        if (e.getTaskInfo().getProgress() > 0) {
            title = title + "：" + taskInfo.getDesc();
            taskStatus = ResManager.loadKDString("正在执行中", "JobExecuteEdit_7",
                    GLApp.instance.formpluginModule());
        }
        ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.title.toString())).setText(title);

        // The task data must hold both totalNum and onGoingNum, because their queried values are
        // converted with toString for the counter labels.
        if (edit.jobExecuteInfo().haveSubTask()) {
            edit.getView().setVisible(true, new String[]{JobExecuteFormSchema.INSTANCE.subTaskPanel.toString()});
            ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.taskStatus.toString())).setText(taskStatus);
            ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.totalNum.toString())).setText(returnData.query(JobExecuteFormSchema.INSTANCE.totalNum).toString());
            ((Label) edit.getControl(JobExecuteFormSchema.INSTANCE.onGoingNum.toString())).setText(returnData.query(JobExecuteFormSchema.INSTANCE.onGoingNum).toString());
        }
    }

    @Override
    public void beforeSuspended(JobExecuteEvent e) {
        super.beforeSuspended(e);
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        // The stopping message goes into a loading mask and the export panel is hidden.
        // sendFormAction on this view then sends these changes while the stop is pending.
        String msg = String.format(ResManager.loadKDString("%s正在终止，请稍等。",
                "JobExecuteEdit_1", GLApp.instance.formpluginModule()),
                edit.jobMetaData().jobName());

        edit.getView().showLoading(new LocaleString(msg));
        edit.getView().setVisible(Boolean.FALSE, new String[]{"exportpanel"});
        edit.getView().sendFormAction(edit.getView());
    }

    @Override
    public void afterSuspended(JobExecuteEvent e) {
        super.afterSuspended(e);
        // After stopping, the title shows the stopped message, the bar halts, and moving the job
        // to the background is disabled.
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        String stoppedTips = String.format(ResManager.loadKDString("%s已中止。",
                "JobExecuteEdit_4", GLApp.instance.formpluginModule()), edit.jobMetaData().jobName());
        ((Label) edit.getView().getControl(JobExecuteFormSchema.INSTANCE.title.toString())).setText(stoppedTips);
        ((ProgressBar) edit.getControl(JobExecuteFormSchema.INSTANCE.progressBar.toString())).stop();
        edit.getView().setEnable(Boolean.valueOf(false), new String[]{schema.Button_ToBackGround.toString()});
    }

    @Override
    public void afterCompleted(JobExecuteEvent e) {
        super.afterCompleted(e);
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        ((ProgressBar) edit.getControl(JobExecuteFormSchema.INSTANCE.progressBar.toString())).stop();
    }

    @Override
    public void afterFailed(JobExecuteEvent e) {
        super.afterFailed(e);
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        // The task's failure reason is appended directly after the localized job-failed prefix in
        // one error notification. The to-background button is then disabled.
        String errMsg = String.format(ResManager.loadKDString("%s执行失败：",
                "JobExecuteEdit_3", GLApp.instance.formpluginModule()), edit.jobMetaData().jobName());
        edit.getView().showErrorNotification(errMsg + e.getTaskInfo().getFailureReason());
        edit.getView().setEnable(Boolean.valueOf(false), new String[]{schema.Button_ToBackGround.toString()});
    }

    @Override
    public void afterSuccess(JobExecuteEvent e) {
        super.afterSuccess(e);
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        // The success notice is placed on the parent view, and form actions are sent to it before
        // this form closes. The message therefore reaches the parent even though the progress form
        // is gone.
        IFormView parentView = edit.getView().getParentView();
        parentView.showSuccessNotification(String.format(ResManager.loadKDString("%s已完成。",
                "JobExecuteEdit_2", GLApp.instance.formpluginModule()),
                edit.jobMetaData().jobName()));
        edit.getView().sendFormAction(parentView);
        edit.getView().close();
    }
}
