/*
 * Holds the two balance-direction codes as strings, so they are compared with equals rather than
 * numerically.
 */
package kd.fi.gl.common;

/**
 * 余额方向：1-借，-1-贷
 */
public class AccountBalanceDC
{

    public static final String CREDIT_VALUE = "-1";
    public static final String DEBIT_VALUE  = "1";
}
