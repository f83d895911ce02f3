// Stand-in for the host platform: AccountRef, written from its callers.
package kd.bos.ext.fi.accountref;

public class AccountRef {
}
