// Stand-in for the host platform: LoadDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class LoadDataEventArgs {
}
