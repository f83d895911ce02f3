// Stand-in for the host platform: PresetCashFlowItemParam, written from its callers.
package kd.bos.ext.fi.ai.presetcf;

public class PresetCashFlowItemParam {
}
