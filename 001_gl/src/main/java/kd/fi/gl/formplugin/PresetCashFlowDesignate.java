package kd.fi.gl.formplugin;

public class PresetCashFlowDesignate extends CashFlowDesignate {
}
