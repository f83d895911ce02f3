// Stand-in for the host platform: JobInfo, written from its callers.
package kd.bos.schedule.api;

public class JobInfo {
}
