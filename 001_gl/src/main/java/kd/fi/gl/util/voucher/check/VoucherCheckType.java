package kd.fi.gl.util.voucher.check;

public class VoucherCheckType {
}
