/*
 * Kinds of balance move; AccountRefContext checks for ACCCURRENT to limit assist fields.
 */
package kd.fi.gl.accountref.constant;

/**
 * 替换类型
 */
public enum BalTransferType {
    ACCOUNTBALANCE, ACCCURRENT
}
