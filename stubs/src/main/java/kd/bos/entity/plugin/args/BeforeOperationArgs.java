// Stand-in for the host platform: BeforeOperationArgs, written from its callers.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
