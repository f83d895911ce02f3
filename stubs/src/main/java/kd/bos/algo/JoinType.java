// Stand-in for the host platform: JoinType, written from its callers.
package kd.bos.algo;

public class JoinType {
}
