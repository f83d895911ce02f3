// Stand-in for the host platform (its other module, fi.bd): AccountTreeModel, written from its callers.
package kd.fi.bd.service.balance.account;

public class AccountTreeModel {
}
