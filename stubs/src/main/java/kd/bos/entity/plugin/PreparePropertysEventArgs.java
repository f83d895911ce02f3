// Stand-in for the host platform: PreparePropertysEventArgs, written from its callers.
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
