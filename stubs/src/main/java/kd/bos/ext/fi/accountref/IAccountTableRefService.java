// Stand-in for the host platform: IAccountTableRefService, written from its callers.
package kd.bos.ext.fi.accountref;

public interface IAccountTableRefService {
}
