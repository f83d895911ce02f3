// Stand-in for the host platform: TextField, written from its callers.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
