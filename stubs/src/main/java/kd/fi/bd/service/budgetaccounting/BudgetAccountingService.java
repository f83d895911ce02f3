// Stand-in for the host platform (its other module, fi.bd): BudgetAccountingService, written from its callers.
package kd.fi.bd.service.budgetaccounting;

public class BudgetAccountingService {
}
