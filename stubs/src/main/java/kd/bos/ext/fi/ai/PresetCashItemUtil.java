// Stand-in for the host platform: PresetCashItemUtil, written from its callers.
package kd.bos.ext.fi.ai;

public enum PresetCashItemUtil {
}
