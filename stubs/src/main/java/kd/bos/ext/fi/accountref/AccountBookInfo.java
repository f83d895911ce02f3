// Stand-in for the host platform: AccountBookInfo, written from its callers.
package kd.bos.ext.fi.accountref;

public class AccountBookInfo {
}
