// Stand-in for the host platform: BusinessDataWriter, written from its callers.
package kd.bos.data;

public class BusinessDataWriter {
}
