// Stand-in for the host platform: LogOperactionListutils, written from its callers.
package kd.bos.log.utils;

public class LogOperactionListutils {
}
