// Stand-in for the host platform: ScheduleServiceHelper, written from its callers.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;

/** Reads task states from the scheduler. */
public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return ExecutorService.getInstance().task(taskId);
    }
}
