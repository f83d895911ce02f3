// Stand-in for the host platform: TaskInfo, written from its callers.
package kd.bos.schedule.api;

public class TaskInfo {
}
