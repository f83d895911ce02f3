// Stand-in for the host platform (its other module, fi.bd): AccountType, written from its callers.
package kd.fi.bd.consts;

public class AccountType {
}
