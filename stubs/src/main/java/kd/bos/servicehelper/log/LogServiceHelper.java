// Stand-in for the host platform: LogServiceHelper, written from its callers.
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.standin.CallLog;

/** The application operation log: entries are recorded (see CallLog). */
public class LogServiceHelper {
    public static void addBatchLog(List<AppLogInfo> logs) {
        CallLog.record("LogServiceHelper.addBatchLog", logs);
    }
}
