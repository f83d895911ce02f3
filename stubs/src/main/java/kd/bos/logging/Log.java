// Stand-in for the host platform: Log, written from its callers.
package kd.bos.logging;

public class Log {
}
