// Stand-in for the host platform: ExecuteStatus, written from its callers.
package kd.bos.ext.fi.fcm;

/** How a check item ended: passed, failed its check, or failed to run. */
public enum ExecuteStatus {
    PASS("1"), FAIL("0"), ERROR("2");

    private final String code;

    ExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
