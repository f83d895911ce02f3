// Stand-in for the host platform: ChartType, written from its callers.
package kd.bos.form.chart;

public enum ChartType { bar, line, pie }
