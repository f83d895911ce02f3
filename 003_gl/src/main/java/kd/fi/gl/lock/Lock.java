/*
 * Runs a handler inside a database transaction while a distributed lock is held. The lock name is
 * built from the lock kind, the org id and the account book id. Both tryLock variants give up and
 * return false when the lock can't be taken, either at once or within the timeout. On success they
 * update or insert a row in t_gl_transaction for the same key before the handler runs, then return
 * true. lock waits for the lock and skips that row. In all three, a handler exception marks the
 * transaction for rollback and is rethrown.
 */
package kd.fi.gl.lock;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

public class Lock {

  public static boolean tryLock(long orgId, long accountBookId, LockKey key, LockHandler handler) {
    // Example: org 100, book 7 and BalanceCal give id "100-7", the lock name
    // "fi/gl/BalanceCal/100-7" and the transaction name "fi_gl_BalanceCal".
    String id = new StringBuilder().append(orgId).append("-").append(accountBookId).toString();
    try (DLock lock = DLock.create("fi/gl/" + key + "/" + id).fastMode()) {
      if (lock.tryLock()) {
        try (TXHandle h = TX.required("fi_gl_" + key)) {
          try {
            Lock.dbLock(id, key);
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
        return true;
      }
      return false;
    }
  }

  public static boolean tryLock(long orgId, long accountBookId, LockKey key, long timeout,
      LockHandler handler) {
    String id = new StringBuilder().append(orgId).append("-").append(accountBookId).toString();
    try (DLock lock = DLock.create("fi/gl/" + key + "/" + id).fastMode()) {
      if (lock.tryLock(timeout)) {
        try (TXHandle h = TX.required("fi_gl_" + key)) {
          try {
            Lock.dbLock(id, key);
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
        return true;
      }
      return false;
    }
  }

  public static void lock(long orgId, long accountBookId, LockKey key, LockHandler handler) {
    String id = new StringBuilder().append(orgId).append("-").append(accountBookId).toString();
    try (DLock lock = DLock.create("fi/gl/" + key + "/" + id).fastMode()) {
      lock.lock();
      try (TXHandle h = TX.required("fi_gl_" + key)) {
        try {
          handler.handle();
        } catch (Exception e) {
          h.markRollback();
          throw e;
        }
      }
    }
  }

  private static void dbLock(String id, LockKey key) {
    DBRoute db = DBRoute.of("gl");
    // The update touches the row keyed like "BalanceCal_100-7"; when this call returns false, the
    // row is inserted instead.
    if (!DB.execute(db, "update t_gl_transaction set fmodifytime = ? where fid= ?",
        new Object[] {new Date(), key + "_" + id})) {
      DB.execute(db, "insert into t_gl_transaction(fid,fmodifytime) values(?,?)",
          new Object[] {key + "_" + id, new Date()});
    }
  }

  private Lock() {
    throw new IllegalStateException("Utility class");
  }

}
