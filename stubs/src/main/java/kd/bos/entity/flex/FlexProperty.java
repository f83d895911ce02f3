// Stand-in for the host platform: FlexProperty, written from its callers.
package kd.bos.entity.flex;

public class FlexProperty {
}
