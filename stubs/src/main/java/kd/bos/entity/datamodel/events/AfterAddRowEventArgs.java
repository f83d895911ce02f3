// Stand-in for the host platform: AfterAddRowEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
