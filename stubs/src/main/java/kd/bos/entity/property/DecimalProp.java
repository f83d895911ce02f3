// Stand-in for the host platform: DecimalProp, written from its callers.
package kd.bos.entity.property;

public class DecimalProp {
}
