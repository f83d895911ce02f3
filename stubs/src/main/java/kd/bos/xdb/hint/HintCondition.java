// Stand-in for the host platform: HintCondition, written from its callers.
package kd.bos.xdb.hint;

public class HintCondition {
}
