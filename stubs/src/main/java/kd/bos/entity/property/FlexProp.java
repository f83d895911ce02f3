// Stand-in for the host platform: FlexProp, written from its callers.
package kd.bos.entity.property;

public class FlexProp {
}
