/*
 * Wraps the platform share lock. requireLock asks for a shared or non-shared lock on a key for a
 * number of seconds. It runs the handler in a transaction only when that succeeds, and releases
 * the lock object in a finally block, even if the handler throws. The other methods each pass
 * straight through to a newly created lock object.
 */
package kd.fi.gl.lock;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.lock.IShareLock;

public class ShareLockHelper {

  /**
   * 确保程序结束时一定会释放锁。
   * 
   * @param key 锁的唯一标识
   * @param isShare 是否为共享锁
   * @param seconds 锁的超时时间（秒）
   * @return true：锁成功了；false：锁失败了，handler不会被调用。
   */
  public static boolean requireLock(String key, boolean isShare, long seconds,
      LockHandler handler) {
    IShareLock iShareLock = IShareLock.create();
    try {
      boolean lock = iShareLock.requireLock(key, isShare, seconds);
      if (lock) {
        try (TXHandle h = TX.required("fi_gl_" + key)) {
          try {
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
      }
      return lock;
    } finally {
      iShareLock.release();
    }
  }

  public static boolean refreshLock(String key) {
    return IShareLock.create().refreshLock(key);
  }

  public static boolean setTimeout(String key, long secsToTimeout, boolean refreshLock) {
    return IShareLock.create().setTimeout(key, secsToTimeout, refreshLock);
  }

  public static void forseRelease(String key) {
    IShareLock.create().forceRelease(key);
  }

}
