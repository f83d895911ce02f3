package kd.fi.gl.formplugin;

public class CashFlowDesignate {
}
