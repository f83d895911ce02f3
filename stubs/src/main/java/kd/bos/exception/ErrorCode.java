// Stand-in for the host platform: ErrorCode, written from its callers.
package kd.bos.exception;

public class ErrorCode {
}
