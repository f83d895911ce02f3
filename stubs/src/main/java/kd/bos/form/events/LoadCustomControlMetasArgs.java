// Stand-in for the host platform: LoadCustomControlMetasArgs, written from its callers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private final List<Map<String, Object>> items = new ArrayList<>();
    private String formWidth, formHeight;
    public LoadCustomControlMetasArgs(Object source) { super(source); }
    public List<Map<String, Object>> getItems() { return items; }
    public void setFormWidth(String formWidth) { this.formWidth = formWidth; }
    public void setFormHeight(String formHeight) { this.formHeight = formHeight; }
    public String getFormWidth() { return formWidth; }
    public String getFormHeight() { return formHeight; }
}
