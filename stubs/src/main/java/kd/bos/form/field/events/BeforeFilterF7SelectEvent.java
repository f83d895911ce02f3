// Stand-in for the host platform: BeforeFilterF7SelectEvent, written from its callers.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final FormShowParameter formShowParameter = new ListShowParameter();
    private boolean cancel;
    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) { super(source); this.fieldName = fieldName; this.refEntityId = refEntityId; }
    public String getFieldName() { return fieldName; }
    public String getRefEntityId() { return refEntityId; }
    public void setRefEntityId(String refEntityId) { this.refEntityId = refEntityId; }
    public List<QFilter> getQfilters() { return qfilters; }
    public void addCustomQFilter(QFilter filter) { qfilters.add(filter); }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
