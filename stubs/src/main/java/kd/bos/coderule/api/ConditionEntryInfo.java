// Stand-in for the host platform: ConditionEntryInfo, written from its callers.
package kd.bos.coderule.api;

public class ConditionEntryInfo {
}
