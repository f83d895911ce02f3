// Stand-in for the host platform: AbstractOperationServicePlugIn, written from its callers.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
