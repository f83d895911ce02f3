// Stand-in for the host platform: ScheduleServiceHelper, written from its callers.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {
}
