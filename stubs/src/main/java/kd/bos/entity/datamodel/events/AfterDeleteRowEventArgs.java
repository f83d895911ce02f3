// Stand-in for the host platform: AfterDeleteRowEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
