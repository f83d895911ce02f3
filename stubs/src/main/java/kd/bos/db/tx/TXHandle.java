// Stand-in for the host platform: TXHandle, written from its callers.
package kd.bos.db.tx;

public class TXHandle {
}
