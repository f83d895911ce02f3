// Stand-in for the host platform: BasedataProp, written from its callers.
package kd.bos.entity.property;

public class BasedataProp {
}
