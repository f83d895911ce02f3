// Stand-in for the host platform: FlexBDValueCondition, written from its callers.
package kd.bos.entity.flex;

public class FlexBDValueCondition {
}
