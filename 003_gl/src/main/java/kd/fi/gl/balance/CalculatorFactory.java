package kd.fi.gl.balance;

import kd.fi.gl.balcal.BalanceCalculator;
import kd.fi.gl.balcal.CashflowCalculator;

/**
 * Creates the balance and the cash flow calculators; a new one per call, as they keep per-run state.
 */
public class CalculatorFactory {

    private CalculatorFactory() {
    }

    public static ICalculator createBalanceCalculator() {
        return new BalanceCalculator();
    }

    public static ICalculator createCashflowCalculator() {
        return new CashflowCalculator();
    }
}
