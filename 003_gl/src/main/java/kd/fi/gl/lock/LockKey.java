/*
 * Each name becomes part of the lock, transaction and row keys that Lock builds.
 */
package kd.fi.gl.lock;

public enum LockKey {

  BalanceCal, CashflowCal, ClosePeriod, Reciprocal, SynVoucher, CurrentAcctEndInit

}
