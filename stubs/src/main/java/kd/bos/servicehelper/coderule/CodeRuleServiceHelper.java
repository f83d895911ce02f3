// Stand-in for the host platform: CodeRuleServiceHelper, written from its callers.
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
