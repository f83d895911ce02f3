// Stand-in for the host platform: JobType, written from its callers.
package kd.bos.schedule.api;

public class JobType {
}
