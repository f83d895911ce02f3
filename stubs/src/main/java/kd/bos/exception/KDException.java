// Stand-in for the host platform: KDException, written from its callers.
package kd.bos.exception;

import java.util.IllegalFormatException;

/** The platform's runtime exception: carries an error code and the arguments of its message. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args, cause), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    static String format(ErrorCode code, Object[] args, Throwable cause) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null) {
            return cause == null ? null : cause.getMessage();
        }
        if (args == null || args.length == 0) {
            return msg.contains("%") ? msg.replaceAll("%(\\d+\\$)?s", cause == null ? "" : String.valueOf(cause.getMessage())) : msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
