// Stand-in for the host platform: LinkQueryPkIdCollection, written from its callers.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
}
