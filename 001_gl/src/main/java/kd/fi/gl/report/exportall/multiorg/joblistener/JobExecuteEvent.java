/*
 * Event handed to job listeners. The shown listeners treat its source as the JobExecuteEdit form,
 * and its TaskInfo is fixed at construction.
 */
package kd.fi.gl.report.exportall.multiorg.joblistener;

import java.util.EventObject;

import kd.bos.schedule.api.TaskInfo;

public class JobExecuteEvent extends EventObject {
    private final TaskInfo taskInfo;

    public JobExecuteEvent(Object source, TaskInfo taskInfo) {
        super(source);
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
