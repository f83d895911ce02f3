// Stand-in for the host platform: ISVServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class ISVServiceHelper {
}
