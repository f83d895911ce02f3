// Stand-in for the host platform: InteTimeZone, written from its callers.
package kd.bos.service;

public class InteTimeZone {
    private final java.util.TimeZone timeZone;

    public InteTimeZone(java.util.TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** The system's time zone: that of this machine. */
    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone(java.util.TimeZone.getDefault());
    }

    public java.util.TimeZone getTimeZone() {
        return timeZone;
    }

    /** The zone's id, as written in date expressions. */
    public String getTimeArea() {
        return timeZone.getID();
    }
}
