// Stand-in for the host platform: LinkQueryPkId, written from its callers.
package kd.bos.list;

public class LinkQueryPkId {
}
