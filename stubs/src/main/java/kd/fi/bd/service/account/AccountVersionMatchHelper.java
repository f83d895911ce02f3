// Stand-in for the host platform (its other module, fi.bd): AccountVersionMatchHelper, written from its callers.
package kd.fi.bd.service.account;

public class AccountVersionMatchHelper {
}
