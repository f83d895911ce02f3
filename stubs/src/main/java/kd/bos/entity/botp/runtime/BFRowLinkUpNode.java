// Stand-in for the host platform: BFRowLinkUpNode, written from its callers.
package kd.bos.entity.botp.runtime;

public class BFRowLinkUpNode {
}
