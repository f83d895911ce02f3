// Stand-in for the host platform: FIDataCheckUtil, written from its callers.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The inspection run's state: whether it was asked to stop, and the results the tasks saved. */
public class FIDataCheckUtil {
    private static volatile boolean stop;
    private static final List<String> RESULTS = Collections.synchronizedList(new ArrayList<>());

    public static boolean isStop() {
        return stop;
    }

    public static void setStop(boolean stop) {
        FIDataCheckUtil.stop = stop;
    }

    public static void saveResult(String checkItem, String app, boolean success, String message, String taskClass) {
        RESULTS.add(checkItem + "|" + app + "|" + success + "|" + message + "|" + taskClass);
    }

    /** The saved results, "item|app|success|message|task" each. */
    public static List<String> getResults() {
        return new ArrayList<>(RESULTS);
    }
}
