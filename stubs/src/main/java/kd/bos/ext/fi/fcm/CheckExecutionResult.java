// Stand-in for the host platform: CheckExecutionResult, written from its callers.
package kd.bos.ext.fi.fcm;

public class CheckExecutionResult {
}
