// Stand-in for the host platform: AccountRefUtils, written from its callers.
package kd.bos.ext.fi.accountref;

public class AccountRefUtils {
}
