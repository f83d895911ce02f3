// Stand-in for the host platform: GetEntityTypeEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs {
}
