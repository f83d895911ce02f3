// Stand-in for the host platform: ReturnOperationArgs, written from its callers.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
