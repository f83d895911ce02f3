/*
 * Holds the result of a single check, settable in chained style. It counts as passed when there is
 * no error message.
 */
package kd.fi.gl.validate.bigdata;

/**
 * 一项校验的结果：无错误信息即通过
 */
public class ValidateResult {

    private String errorMsg;

    public static ValidateResult create() {
        return new ValidateResult();
    }

    public ValidateResult setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isSuccess() {
        // An empty message also counts as success, so setErrorMsg("") does not mark a failure.
        return errorMsg == null || errorMsg.isEmpty();
    }
}
