/*
 * Two bare write-off modes, ORDER and BALANCE, carrying no data.
 */
package kd.fi.gl.enums;

/**
 *
 *  核销模式枚举
 *
 */
public enum WriteOffMode {
    ORDER,
    BALANCE;
}
