// Stand-in for the host platform: KDException, written from its callers.
package kd.bos.exception;

public class KDException {
}
