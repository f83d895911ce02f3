// Stand-in for the host platform: DispatchServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}
