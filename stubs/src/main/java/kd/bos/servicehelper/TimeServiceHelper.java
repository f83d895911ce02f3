// Stand-in for the host platform: TimeServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class TimeServiceHelper {
}
