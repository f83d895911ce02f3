/*
 * Entry-direction codes as strings, with the same values as AccountBalanceDC.
 */
package kd.fi.gl.common;

/**
 * 分录方向：1-借，-1-贷
 *
 */
public class EntryDC {

    public static final String CREDIT_VALUE = "-1";

    public static final String DEBIT_VALUE  = "1";
}
