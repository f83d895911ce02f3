// Stand-in for the host platform: BusinessDataReader, written from its callers.
package kd.bos.data;

public class BusinessDataReader {
}
