// Stand-in for the host platform: BFTrackerServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
