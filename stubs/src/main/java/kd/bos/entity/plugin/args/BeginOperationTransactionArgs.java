// Stand-in for the host platform: BeginOperationTransactionArgs, written from its callers.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
