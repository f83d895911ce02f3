// Stand-in for the host platform: Chart, written from its callers.
package kd.bos.form.chart;

public class Chart {
}
