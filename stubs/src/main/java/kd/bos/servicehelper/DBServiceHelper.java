// Stand-in for the host platform: DBServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class DBServiceHelper {
}
