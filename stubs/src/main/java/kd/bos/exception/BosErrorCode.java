// Stand-in for the host platform: BosErrorCode, written from its callers.
package kd.bos.exception;

public class BosErrorCode {
}
