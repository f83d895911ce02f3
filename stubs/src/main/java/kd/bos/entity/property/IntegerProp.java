// Stand-in for the host platform: IntegerProp, written from its callers.
package kd.bos.entity.property;

public class IntegerProp {
}
