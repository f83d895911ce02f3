// Stand-in for the host platform: CodeRuleInfo, written from its callers.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
