// Stand-in for the host platform: InvoiceResult, written from its callers.
package kd.bos.ext.fi.invoice.param;

public class InvoiceResult {
}
