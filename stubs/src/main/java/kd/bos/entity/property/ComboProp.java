// Stand-in for the host platform: ComboProp, written from its callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * A drop-down field: a text value out of a list of items, each with a display name. The stand-in's metadata
 * lists no items, so a value shows as itself.
 */
public class ComboProp extends TextProp {
    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return new ArrayList<>();
    }

    /** The display name of the item with this value: the value itself. */
    public String getItemByName(String value) {
        return value;
    }
}
