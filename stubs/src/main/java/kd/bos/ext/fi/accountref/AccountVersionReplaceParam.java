// Stand-in for the host platform: AccountVersionReplaceParam, written from its callers.
package kd.bos.ext.fi.accountref;

public class AccountVersionReplaceParam {
}
