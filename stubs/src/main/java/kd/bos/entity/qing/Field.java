// Stand-in for the host platform: Field, written from its callers.
package kd.bos.entity.qing;

public class Field {
}
