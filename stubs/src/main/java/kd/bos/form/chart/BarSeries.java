// Stand-in for the host platform: BarSeries, written from its callers.
package kd.bos.form.chart;

public class BarSeries {
    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private ChartType type = ChartType.bar;
    private String color, barWidth;
    private Object label;
    public BarSeries(String name) { this.name = name; }
    public String getName() { return name; }
    public void setData(ItemValue[] data) { this.data = data; }
    public ItemValue[] getData() { return data; }
    public void setType(ChartType type) { this.type = type; }
    public void setColor(String color) { this.color = color; }
    public void setBarWidth(String barWidth) { this.barWidth = barWidth; }
    public void setLabel(Object label) { this.label = label; }
}
