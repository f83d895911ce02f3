// Stand-in for the host platform: IOrgBizChecker, written from its callers.
package kd.bos.org.api;

public interface IOrgBizChecker {
}
