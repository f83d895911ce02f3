// Stand-in for the host platform: DateType, written from its callers.
package kd.bos.algo.datatype;

public class DateType {
}
