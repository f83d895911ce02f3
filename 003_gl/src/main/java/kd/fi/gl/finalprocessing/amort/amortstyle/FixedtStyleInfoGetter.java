package kd.fi.gl.finalprocessing.amort.amortstyle;

/**
 * 固定金额
 */
public class FixedtStyleInfoGetter extends AbstractAmortInfoGetter{

}
