// Stand-in for the host platform: BizDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
