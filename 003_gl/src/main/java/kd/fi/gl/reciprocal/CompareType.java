/*
 * String constants naming three comparison types: date, amount and biznum.
 */
package kd.fi.gl.reciprocal;

public class CompareType {

    public static final String COMPARETTYPE_DATE = "date";
    public static final String COMPARETTYPE_AMOUNT = "amount";
    public static final String COMPARETTYPE_BIZNUM = "biznum";
}
