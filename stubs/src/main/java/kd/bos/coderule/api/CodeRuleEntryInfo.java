// Stand-in for the host platform: CodeRuleEntryInfo, written from its callers.
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {
}
