// Stand-in for the host platform: HttpUtils, written from its callers.
package kd.bos.util;

public class HttpUtils {
}
