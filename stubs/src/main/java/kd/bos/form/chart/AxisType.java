// Stand-in for the host platform: AxisType, written from its callers.
package kd.bos.form.chart;

public enum AxisType { category, value, time, log }
