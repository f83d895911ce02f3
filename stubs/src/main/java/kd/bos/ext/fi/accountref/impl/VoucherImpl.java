// Stand-in for the host platform: VoucherImpl, written from its callers.
package kd.bos.ext.fi.accountref.impl;

public class VoucherImpl {
}
