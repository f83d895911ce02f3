// Stand-in for the host platform: CheckResult, written from its callers.
package kd.bos.ext.fi.accountref;

public class CheckResult {
}
