// Stand-in for the host platform: ItemValue, written from its callers.
package kd.bos.form.chart;

public class ItemValue {
    private final Object value;
    private final String color;
    public ItemValue(Object value, String color) { this.value = value; this.color = color; }
    public Object getValue() { return value; }
    public String getColor() { return color; }
}
