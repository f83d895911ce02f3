// Stand-in for the host platform: AssistantProp, written from its callers.
package kd.bos.entity.property;

public class AssistantProp {
}
