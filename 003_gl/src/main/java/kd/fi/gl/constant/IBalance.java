/*
 * Year-to-date debit and credit field names, each in quantity, original-currency and
 * local-currency form.
 */
package kd.fi.gl.constant;

public interface IBalance {
    String YEAR_DEBIT_QTY = "yeardebitqty";
    String YEAR_DEBIT_FOR = "yeardebitfor";
    String YEAR_DEBIT_LOCAL = "yeardebitlocal";
    String YEAR_CREDIT_QTY = "yearcreditqty";
    String YEAR_CREDIT_FOR = "yearcreditfor";
    String YEAR_CREDIT_LOCAL = "yearcreditlocal";
}
