// Stand-in for the host platform: BFTrackerServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.standin.CallLog;

/** Bill-to-bill link tracking: not rebuilt; calls are recorded and find no linked bills. */
public class BFTrackerServiceHelper {
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds) {
        CallLog.record("BFTrackerServiceHelper.loadLinkUpNodes", entityNumber, entryKey, billIds);
        return new ArrayList<>();
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        CallLog.record("BFTrackerServiceHelper.findSourceBills", entityNumber, billIds);
        return new HashMap<>();
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        CallLog.record("BFTrackerServiceHelper.findTargetBills", entityNumber, billIds);
        return new HashMap<>();
    }
}
