/*
 * Passes a general-ledger error code and its message arguments to the platform's business
 * exception, adding nothing else.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * gl业务异常,统一规范
 */
public class GLException extends KDBizException {
	private static final long serialVersionUID = -269698203925917958L;

	public GLException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}


}
