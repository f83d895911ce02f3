/*
 * Callback that the lock helpers run once the lock is held.
 */
package kd.fi.gl.lock;

public interface LockHandler {

  void handle();

}
