// Stand-in for the host platform: ExecutorService, written from its callers.
package kd.bos.schedule.executor;

public class ExecutorService {
}
