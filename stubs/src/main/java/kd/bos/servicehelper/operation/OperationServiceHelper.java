// Stand-in for the host platform: OperationServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
