// Stand-in for the host platform: TX, written from its callers.
package kd.bos.db.tx;

public class TX {
}
