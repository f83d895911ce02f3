// Stand-in for the host platform: AfterOperationArgs, written from its callers.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
