// Stand-in for the host platform: TextAreaProp, written from its callers.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp() {
    }

    public TextAreaProp(String name) {
        super(name);
    }
}
