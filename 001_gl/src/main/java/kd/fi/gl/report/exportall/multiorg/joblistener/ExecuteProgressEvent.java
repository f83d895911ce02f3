/*
 * Progress event for a job: carries the progress control's ProgressEvent alongside the source and
 * TaskInfo kept by JobExecuteEvent.
 */
package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.schedule.api.TaskInfo;

public class ExecuteProgressEvent extends JobExecuteEvent {
    private final ProgressEvent progressEvent;

    public ExecuteProgressEvent(Object source, TaskInfo taskInfo, ProgressEvent progressEvent) {
        super(source, taskInfo);
        this.progressEvent = progressEvent;
    }

    public ProgressEvent getProgressEvent() {
        return progressEvent;
    }
}
