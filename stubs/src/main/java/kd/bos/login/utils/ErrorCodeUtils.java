// Stand-in for the host platform: ErrorCodeUtils, written from its callers.
package kd.bos.login.utils;

public class ErrorCodeUtils {
}
