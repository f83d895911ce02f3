// Stand-in for the host platform: LogServiceHelper, written from its callers.
package kd.bos.servicehelper.log;

public class LogServiceHelper {
}
