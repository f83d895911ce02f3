// Stand-in for the host platform: CheckResult, written from its callers.
package kd.bos.ext.fi.accountref;

/** Whether an account table switch may go ahead, and why not. */
public class CheckResult {
    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
