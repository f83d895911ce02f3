// Stand-in for the host platform: CRCondition, written from its callers.
package kd.bos.entity.botp;

public class CRCondition {
}
