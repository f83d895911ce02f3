// Stand-in for the host platform: InteServiceHelper, written from its callers.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

/** A user's number/date display format: the default one. */
public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }

    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }

    public static FormatObject getUserFormat(String userId) {
        return new FormatObject();
    }
}
