// Stand-in for the host platform: ErrorCodeUtils, written from its callers.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

/** Error codes for messages. */
public class ErrorCodeUtils {
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("bos.systemError", message);
    }
}
