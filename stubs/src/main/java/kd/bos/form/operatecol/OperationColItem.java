// Stand-in for the host platform: OperationColItem, written from its callers.
package kd.bos.form.operatecol;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One link of an operation column. */
public class OperationColItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public LocaleString getOperationName() { return operationName; }
    public void setOperationName(LocaleString operationName) { this.operationName = operationName; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
