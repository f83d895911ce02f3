// Stand-in for the host platform: ItemValue, written from its callers.
package kd.bos.form.chart;

public class ItemValue {
}
