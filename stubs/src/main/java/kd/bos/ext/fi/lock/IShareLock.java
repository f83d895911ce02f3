// Stand-in for the host platform: IShareLock, written from its callers.
package kd.bos.ext.fi.lock;

public class IShareLock {
}
