// Stand-in for the host platform: ControlContext, written from its callers.
package kd.bos.list;

/** What a list's controls share: the filter the client's query adds. */
public class ControlContext {
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    public ListFilterParameter getClientQueryFilterParameter() { return clientQueryFilterParameter; }
}
