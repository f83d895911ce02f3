// Stand-in for the host platform: LinkQueryPkIdCollection, written from its callers.
package kd.bos.list;

public class LinkQueryPkIdCollection {
}
