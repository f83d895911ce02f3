package kd.fi.gl.balance;

import java.util.Set;

/**
 * 余额/现金流计算器: builds the balance table of a book from its logs (calculate) or from the vouchers
 * of a period on (reCalculate); each returns the number of rows processed.
 */
public interface ICalculator {

    int calculate(long orgId, long bookTypeId);

    int reCalculate(long orgId, long bookTypeId, long periodId);

    int reCalculateByAccount(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds);
}
