// Stand-in for the host platform: Axis, written from its callers.
package kd.bos.form.chart;

public class Axis {
}
