// Stand-in for the host platform: AppLogInfo, written from its callers.
package kd.bos.log.api;

public class AppLogInfo {
}
