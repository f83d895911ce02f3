/*
 * Names the two voucher events, audit and post, with their stored string values.
 */
package kd.fi.gl.enums.synbook;

public enum TriggerTiming {
    AUDIT("audit"), POST("post");

    private final String value;

    TriggerTiming(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
