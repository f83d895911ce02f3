// Stand-in for the host platform: ICodeRuleService, written from its callers.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Numbers bills by their code rule. */
public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject bill, String orgId);
}
