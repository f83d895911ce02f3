/*
 * Gives each listener callback an empty body, so subclasses override only the events they handle.
 * Both subclasses call super first in every override, so logic placed here would run before
 * theirs.
 */
package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.fi.gl.report.exportall.multiorg.JobExecuteListener;

public class BaseJobExecuteListener implements JobExecuteListener {
    @Override
    public void beforeExecuted(JobExecuteEvent e) {

    }

    @Override
    public void afterExecuted(JobExecuteEvent e) {

    }

    @Override
    public void onExecuteProgress(ExecuteProgressEvent e) {

    }

    @Override
    public void beforeSuspended(JobExecuteEvent e) {

    }

    @Override
    public void afterSuspended(JobExecuteEvent e) {

    }


    @Override
    public void afterCompleted(JobExecuteEvent e) {

    }

    @Override
    public void afterFailed(JobExecuteEvent e) {

    }

    @Override
    public void afterSuccess(JobExecuteEvent e) {

    }

    @Override
    public void beforeBackgrounded(JobExecuteEvent e) {

    }

    @Override
    public void afterBackgrounded(JobExecuteEvent e) {

    }
}
