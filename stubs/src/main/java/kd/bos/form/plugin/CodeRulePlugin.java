// Stand-in for the host platform: CodeRulePlugin, written from its callers.
package kd.bos.form.plugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Numbers a bill by its code rule: an operation it validates gives a bill without a number its next number. */
public class CodeRulePlugin extends AbstractBillPlugIn {
    protected String getClassName() { return getClass().getName(); }
    protected boolean validateOperateKey(String operateKey) { return "save".equals(operateKey) || "submit".equals(operateKey); }
    @Override public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof AbstractOperate) || !validateOperateKey(((AbstractOperate) args.getSource()).getOperateKey())) return;
        DynamicObject bill = getModel().getDataEntity();
        if (bill.getString("billno") != null && !bill.getString("billno").isEmpty()) return;
        Object org = bill.get("org");
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(getView().getEntityId(), bill, orgId == null ? null : String.valueOf(orgId), 1);
        if (numbers != null && numbers.length > 0) getModel().setValue("billno", numbers[0]);
    }
}
