// Stand-in for the host platform: PreOpenFormEventArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;
    public PreOpenFormEventArgs(Object source) { super(source); }
    public FormShowParameter getFormShowParameter() { return (FormShowParameter) getSource(); }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
    public String getCancelMessage() { return cancelMessage; }
}
