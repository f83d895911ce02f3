// Stand-in for the host platform: LogFactory, written from its callers.
package kd.bos.logging;

public class LogFactory {
}
