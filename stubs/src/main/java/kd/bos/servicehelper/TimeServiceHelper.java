// Stand-in for the host platform: TimeServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.service.InteTimeZone;

/** The server's clock and time zones; users share the system's time zone here. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static InteTimeZone getSysTimeZone() {
        return InteTimeZone.getSysTimeZone();
    }

    public static InteTimeZone getUserTimeZone() {
        return InteTimeZone.getSysTimeZone();
    }
}
