// Stand-in for the host platform: ValueTextItem, written from its callers.
package kd.bos.entity;

/** A value with its display text. */
public class ValueTextItem {
    private String value;
    private String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
