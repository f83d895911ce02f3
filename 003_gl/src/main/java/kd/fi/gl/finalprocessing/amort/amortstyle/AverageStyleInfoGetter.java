package kd.fi.gl.finalprocessing.amort.amortstyle;

/**
 * 平均分摊金额
 */
public class AverageStyleInfoGetter extends AbstractAmortInfoGetter  {
}
