// Stand-in for the host platform: CodeRuleEntryTypeEnum, written from its callers.
package kd.bos.coderule.enums;

public class CodeRuleEntryTypeEnum {
}
