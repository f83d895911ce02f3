// Stand-in for the host platform: ComboProp, written from its callers.
package kd.bos.entity.property;

public class ComboProp {
}
