// Stand-in for the host platform: CodeRuleSerialNumUtil, written from its callers.
package kd.bos.coderule.util;

public class CodeRuleSerialNumUtil {
}
