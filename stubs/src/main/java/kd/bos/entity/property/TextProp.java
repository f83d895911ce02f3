// Stand-in for the host platform: TextProp, written from its callers.
package kd.bos.entity.property;

public class TextProp {
}
