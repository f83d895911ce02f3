// Stand-in for the host platform: ClosePeriodCheckExecutor, written from its callers.
package kd.bos.ext.fi.fcm;

public class ClosePeriodCheckExecutor {
}
