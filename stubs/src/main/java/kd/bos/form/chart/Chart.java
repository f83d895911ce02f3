// Stand-in for the host platform: Chart, written from its callers.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A chart control: its series and axes, kept as set. */
public class Chart extends Control {
    private final List<BarSeries> series = new ArrayList<>();
    private final List<Axis> axes = new ArrayList<>();
    private boolean showTooltip, showLegend;
    public BarSeries createBarSeries(String name) { BarSeries s = new BarSeries(name); series.add(s); return s; }
    public Axis createXAxis(String name, AxisType type) { Axis a = new Axis(name, type); axes.add(a); return a; }
    public Axis createYAxis(String name, AxisType type) { Axis a = new Axis(name, type); axes.add(a); return a; }
    public void clearData() { series.clear(); axes.clear(); }
    public void setShowTooltip(boolean showTooltip) { this.showTooltip = showTooltip; }
    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public void bindData(Object data) { }
    public List<BarSeries> getSeries() { return series; }
}
