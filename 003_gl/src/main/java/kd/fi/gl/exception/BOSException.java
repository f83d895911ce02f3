/*
 * Wraps any Throwable as a platform KDException tagged with the generic system error code, keeping
 * it as the cause.
 */
package kd.fi.gl.exception;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * @Description BOS平台异常
 */
public class BOSException extends KDException {

    private static final long serialVersionUID = -1826232872285719894L;

    public BOSException(Throwable cause) {
        super(cause, BosErrorCode.systemError);
    }
}
