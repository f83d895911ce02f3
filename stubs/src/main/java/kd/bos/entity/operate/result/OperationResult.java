// Stand-in for the host platform: OperationResult, written from its callers.
package kd.bos.entity.operate.result;

public class OperationResult {
}
