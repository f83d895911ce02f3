// Stand-in for the host platform: EndOperationTransactionArgs, written from its callers.
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
