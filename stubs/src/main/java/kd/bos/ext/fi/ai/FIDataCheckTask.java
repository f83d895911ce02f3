// Stand-in for the host platform: FIDataCheckTask, written from its callers.
package kd.bos.ext.fi.ai;

public interface FIDataCheckTask {
}
