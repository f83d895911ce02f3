// Stand-in for the host platform: ListGridView, written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    private final List<Control> items = new ArrayList<>();
    public List<Control> getItems() { return items; }
}
