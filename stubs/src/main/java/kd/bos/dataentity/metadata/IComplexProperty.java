// Stand-in for the host platform: IComplexProperty, written from its callers.
package kd.bos.dataentity.metadata;

public class IComplexProperty {
}
