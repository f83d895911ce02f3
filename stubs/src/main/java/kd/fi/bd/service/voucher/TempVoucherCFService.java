// Stand-in for the host platform (its other module, fi.bd): TempVoucherCFService, written from its callers.
package kd.fi.bd.service.voucher;

public class TempVoucherCFService {
}
