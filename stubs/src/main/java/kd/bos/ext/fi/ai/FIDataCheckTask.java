// Stand-in for the host platform: FIDataCheckTask, written from its callers.
package kd.bos.ext.fi.ai;

/** A data inspection task: checks the data and saves its findings; false when it stopped or found problems. */
public interface FIDataCheckTask {
    boolean execute();
}
