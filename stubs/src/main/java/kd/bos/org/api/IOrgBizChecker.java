// Stand-in for the host platform: IOrgBizChecker, written from its callers.
package kd.bos.org.api;

/** Says what business data still ties an org before it may be changed; an empty text means none. */
public interface IOrgBizChecker {
    String checkBizClear(long orgId);
}
