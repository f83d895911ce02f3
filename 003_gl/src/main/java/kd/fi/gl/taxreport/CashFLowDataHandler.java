/*
 * Income-report handling for cash flow, summing child results directly without recalculating total
 * rows.
 */
package kd.fi.gl.taxreport;

public class CashFLowDataHandler extends IncomeDataHandler {

    @Override
    protected boolean isReCaculateTotalRow() {
        return false;
    }
}
