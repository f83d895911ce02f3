// Stand-in for the host platform: MulBasedataProp, written from its callers.
package kd.bos.entity.property;

public class MulBasedataProp {
}
