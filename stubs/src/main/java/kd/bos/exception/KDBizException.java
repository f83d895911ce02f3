// Stand-in for the host platform: KDBizException, written from its callers.
package kd.bos.exception;

public class KDBizException {
}
