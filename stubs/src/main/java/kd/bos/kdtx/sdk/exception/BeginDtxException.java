// Stand-in for the host platform: BeginDtxException, written from its callers.
package kd.bos.kdtx.sdk.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** A distributed transaction could not begin. */
public class BeginDtxException extends KDException {
    private static final long serialVersionUID = 1L;

    public BeginDtxException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
