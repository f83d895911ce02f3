// Stand-in for the host platform: ICodeRuleService, written from its callers.
package kd.bos.coderule.api;

public class ICodeRuleService {
}
