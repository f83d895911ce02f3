// Stand-in for the host platform: JobType, written from its callers.
package kd.bos.schedule.api;

/** How a job is scheduled. */
public enum JobType {
    REALTIME
}
