/*
 * Cash flow item and yearly amount field names.
 */
package kd.fi.gl.constant;

/**
 * 现金流量表字段
 */
public interface ICashFlow {
    String CFITEM = "cfitem";
    String YEAR_AMOUNT = "yearamount";
}
