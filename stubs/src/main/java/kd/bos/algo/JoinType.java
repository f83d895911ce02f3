// Stand-in for the host platform: JoinType, written from its callers.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
