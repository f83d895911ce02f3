// Stand-in for the host platform: BosErrorCode, written from its callers.
package kd.bos.exception;

/** The platform's own error codes. */
public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "%s: %s");
}
