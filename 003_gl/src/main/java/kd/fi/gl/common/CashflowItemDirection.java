/*
 * Single-letter codes for the direction of a cash-flow item: inflow, outflow, or both.
 */
package kd.fi.gl.common;

public class CashflowItemDirection
{
    /**
     * 流入
     */
    public static final String INPUT       = "i";

    /**
     * 流出
     */
    public static final String OUTPUT      = "o";

    /**
     * 流入流出
     */
    public static final String INPUTOUTPUT = "b";
}
