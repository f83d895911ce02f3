// Stand-in for the host platform: AccountTableRef, written from its callers.
package kd.bos.ext.fi.accountref;

public class AccountTableRef {
}
