// Stand-in for the host platform: OperationContext, written from its callers.
package kd.bos.context;

public class OperationContext {
}
