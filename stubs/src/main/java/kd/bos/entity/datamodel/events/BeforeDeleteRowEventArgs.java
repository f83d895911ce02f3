// Stand-in for the host platform: BeforeDeleteRowEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
}
