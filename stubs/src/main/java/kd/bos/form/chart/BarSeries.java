// Stand-in for the host platform: BarSeries, written from its callers.
package kd.bos.form.chart;

public class BarSeries {
}
