// Stand-in for the host platform: NumberFormatProvider, written from its callers.
package kd.bos.entity;

public class NumberFormatProvider {
}
