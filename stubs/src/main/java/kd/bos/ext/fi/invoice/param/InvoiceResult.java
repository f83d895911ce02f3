// Stand-in for the host platform: InvoiceResult, written from its callers.
package kd.bos.ext.fi.invoice.param;

import kd.bos.form.FormShowParameter;

/** The answer of the invoice-viewing service for one bill: the form to show, or why not. */
public class InvoiceResult {
    private final String entityId;
    private final Object billId;
    private final boolean success;
    private final FormShowParameter formShowParameter;
    private final String errorMsg;

    public InvoiceResult(String entityId, Object billId, boolean success, FormShowParameter formShowParameter,
            String errorMsg) {
        this.entityId = entityId;
        this.billId = billId;
        this.success = success;
        this.formShowParameter = formShowParameter;
        this.errorMsg = errorMsg;
    }

    public String getEntityId() { return entityId; }
    public Object getBillId() { return billId; }
    public boolean isSuccess() { return success; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public String getErrorMsg() { return errorMsg; }
}
