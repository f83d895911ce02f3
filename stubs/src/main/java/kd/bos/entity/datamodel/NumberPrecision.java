// Stand-in for the host platform: NumberPrecision, written from its callers.
package kd.bos.entity.datamodel;

public class NumberPrecision {
}
