// Stand-in for the host platform: DtxErrorCodeConstants, written from its callers.
package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

/** Error codes of the distributed transactions. */
public enum DtxErrorCodeConstants {
    NEST_DTX_ERROR("dtx.nestDtxError", "nested distributed transaction");

    private final String errorCode;
    private final String message;

    DtxErrorCodeConstants(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorCode toErrorCode() {
        return new ErrorCode(errorCode, message);
    }
}
