// Stand-in for the host platform (its other module, fi.bd): BalanceQueryExecutor, written from its callers.
package kd.fi.bd.service.balance;

public class BalanceQueryExecutor {
}
