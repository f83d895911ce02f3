// Stand-in for the host platform: CodeRuleServiceHelper, written from its callers.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

/** Code rules: numbers from a counter per rule (see CodeRuleServiceImp). */
public class CodeRuleServiceHelper {
    private static final CodeRuleServiceImp SERVICE = new CodeRuleServiceImp();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject bill, String orgId) {
        return CodeRuleServiceImp.getCodeRule(entityNumber, bill, orgId);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject bill, String orgId, int count) {
        return SERVICE.getBatchNumber(entityNumber, bill, orgId, count);
    }

    public static void recycleNumber(String entityNumber, DynamicObject bill, String orgId, String number) {
        SERVICE.recycleNumber(entityNumber, bill, orgId, number);
    }

    public static void recycleNumber(CodeRuleInfo rule, String sortKey, int[] numbers) {
        SERVICE.recycleNumber(rule, sortKey, numbers);
    }

    public static List<Integer> consumeIntermitNumber(CodeRuleInfo rule, String sortKey, int count) {
        return SERVICE.consumeIntermitNumber(rule, sortKey, count);
    }
}
