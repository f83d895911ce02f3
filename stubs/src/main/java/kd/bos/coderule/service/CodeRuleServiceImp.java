// Stand-in for the host platform: CodeRuleServiceImp, written from its callers.
package kd.bos.coderule.service;

public class CodeRuleServiceImp {
}
