// Stand-in for the host platform: ListColumnGroup, written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListColumnGroup extends Control {
    private final List<Control> items = new ArrayList<>();
    public List<Control> getItems() { return items; }
    private kd.bos.dataentity.entity.LocaleString name;
    public void setName(kd.bos.dataentity.entity.LocaleString name) { this.name = name; }
}
