/*
 * Callbacks that JobExecuteEdit fires at each job stage: start, each progress poll, cancel,
 * background, and an end with success or failure. Implementations need a public no-argument
 * constructor, since the form creates one by class name for each event.
 */
package kd.fi.gl.report.exportall.multiorg;

import kd.fi.gl.report.exportall.multiorg.joblistener.ExecuteProgressEvent;
import kd.fi.gl.report.exportall.multiorg.joblistener.JobExecuteEvent;

/**
 * 任务进度界面（JobExecuteEdit）上任务各阶段的事件
 */
public interface JobExecuteListener {
    void beforeExecuted(JobExecuteEvent e);

    void afterExecuted(JobExecuteEvent e);

    void onExecuteProgress(ExecuteProgressEvent e);

    void beforeSuspended(JobExecuteEvent e);

    void afterSuspended(JobExecuteEvent e);

    void afterCompleted(JobExecuteEvent e);

    void afterFailed(JobExecuteEvent e);

    void afterSuccess(JobExecuteEvent e);

    void beforeBackgrounded(JobExecuteEvent e);

    void afterBackgrounded(JobExecuteEvent e);
}
