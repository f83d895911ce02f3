// Stand-in for the host platform (its other module, fi.bd): VoucherOrderbyEnhancer, written from its callers.
package kd.fi.bd.service.balance;

public class VoucherOrderbyEnhancer {
}
