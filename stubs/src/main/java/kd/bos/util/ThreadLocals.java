// Stand-in for the host platform: ThreadLocals, written from its callers.
package kd.bos.util;

public class ThreadLocals {
}
