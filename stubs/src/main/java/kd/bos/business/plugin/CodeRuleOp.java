// Stand-in for the host platform: CodeRuleOp, written from its callers.
package kd.bos.business.plugin;

public class CodeRuleOp {
}
