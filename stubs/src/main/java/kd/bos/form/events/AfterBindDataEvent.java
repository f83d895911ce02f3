// Stand-in for the host platform: AfterBindDataEvent, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) { super(source); }
}
