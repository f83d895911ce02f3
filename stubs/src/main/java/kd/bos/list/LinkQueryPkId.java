// Stand-in for the host platform: LinkQueryPkId, written from its callers.
package kd.bos.list;

public class LinkQueryPkId {
    private final Object pkId;
    public LinkQueryPkId(Object pkId) { this.pkId = pkId; }
    public Object getPkId() { return pkId; }
}
