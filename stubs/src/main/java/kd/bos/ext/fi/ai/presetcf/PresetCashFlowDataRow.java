// Stand-in for the host platform: PresetCashFlowDataRow, written from its callers.
package kd.bos.ext.fi.ai.presetcf;

public class PresetCashFlowDataRow {
}
