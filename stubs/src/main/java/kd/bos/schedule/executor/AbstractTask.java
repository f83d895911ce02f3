// Stand-in for the host platform: AbstractTask, written from its callers.
package kd.bos.schedule.executor;

public class AbstractTask {
}
