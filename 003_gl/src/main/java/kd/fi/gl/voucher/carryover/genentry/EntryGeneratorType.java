/*
 * Generator kinds accepted by EntryGeneratorFactory.get, where only CarryOver is handled.
 */
package kd.fi.gl.voucher.carryover.genentry;

public enum EntryGeneratorType {
    CarryOver,
    VoucherAmort;
}
