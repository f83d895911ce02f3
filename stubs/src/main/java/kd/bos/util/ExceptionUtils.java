// Stand-in for the host platform: ExceptionUtils, written from its callers.
package kd.bos.util;

public class ExceptionUtils {
}
