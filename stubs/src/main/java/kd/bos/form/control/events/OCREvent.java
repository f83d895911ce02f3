// Stand-in for the host platform: OCREvent, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

public class OCREvent extends EventObject {
    private final String picKey;
    private final java.util.Map<String, String> data;
    public OCREvent(Object source, String picKey, java.util.Map<String, String> data) { super(source); this.picKey = picKey; this.data = data; }
    public String getPicKey() { return picKey; }
    public java.util.Map<String, String> getData() { return data; }
}
