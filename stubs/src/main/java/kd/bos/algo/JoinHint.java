// Stand-in for the host platform: JoinHint, written from its callers.
package kd.bos.algo;

public class JoinHint {
}
