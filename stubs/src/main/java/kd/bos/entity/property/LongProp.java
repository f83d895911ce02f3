// Stand-in for the host platform: LongProp, written from its callers.
package kd.bos.entity.property;

public class LongProp {
}
