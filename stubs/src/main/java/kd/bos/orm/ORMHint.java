// Stand-in for the host platform: ORMHint, written from its callers.
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint { INNER, LEFT, RIGHT, FULL }
}
