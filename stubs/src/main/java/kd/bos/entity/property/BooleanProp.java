// Stand-in for the host platform: BooleanProp, written from its callers.
package kd.bos.entity.property;

public class BooleanProp {
}
