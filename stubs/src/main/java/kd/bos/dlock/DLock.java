// Stand-in for the host platform: DLock, written from its callers.
package kd.bos.dlock;

public class DLock {
}
