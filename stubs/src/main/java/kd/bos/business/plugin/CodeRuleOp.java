// Stand-in for the host platform: CodeRuleOp, written from its callers.
package kd.bos.business.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * The operation plug-in that numbers bills by their code rule: a bill without a number (or one whose number must be
 * rebuilt) gets the rule's next number that no saved bill has yet.
 */
public class CodeRuleOp extends AbstractOperationServicePlugIn {
    private static final String BILL_NO = "billno";
    private static final int MAX_TRIES = 10000;

    protected UniqueBillno uniqueBillno = new UniqueBillno();
    protected CodeRuleServiceImp codeRuleService = new CodeRuleServiceImp();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        generateNumber(e.getDataEntities());
    }

    public void generateNumber(DynamicObject[] bills) {
        if (bills == null || !validateOperateKey()) {
            return;
        }
        List<DynamicObject> generated = new ArrayList<>();
        for (DynamicObject bill : bills) {
            CodeRuleInfo rule = codeRuleService.getCodeRuleInfoFun().apply(bill);
            if (rule == null) {
                continue;
            }
            rule = checkCodeRule(entityOf(bill), Collections.singletonList(rule), bill);
            String old = bill.getString(BILL_NO);
            boolean blank = old == null || old.trim().isEmpty();
            if (!blank && !(bill.getDataEntityState().getFromDatabase()
                    && validateRebuildNumberAtUpdate(bill, billEntityType(), rule))) {
                continue;
            }
            String number = codeRuleService.getNumber(rule, bill);
            for (int i = 0; i < MAX_TRIES
                    && uniqueBillno.checkReatedInDB(entityOf(bill), getQFilterExistUniqueBillNo(BILL_NO, number, bill)); i++) {
                number = codeRuleService.getNumber(rule, bill);
            }
            bill.set(BILL_NO, number);
            generated.add(bill);
        }
        validateUniqueNumber(generated);
    }

    /** Takes the resources (numbers) the bills hold; the stand-in holds none. */
    protected void signResourceFromList() {
    }

    /** Whether a saved bill that has a number gets a new one: no. */
    protected boolean validateRebuildNumberAtUpdate(DynamicObject bill, BillEntityType billEntityType, CodeRuleInfo codeRuleInfo) {
        return false;
    }

    protected boolean validateUniqueNumber(List<DynamicObject> generateNumberDy) {
        LinkedHashMap<String, DynamicObject> byNumber = new LinkedHashMap<>();
        for (DynamicObject d : generateNumberDy) {
            byNumber.put(d.getString(BILL_NO), d);
        }
        return generateNumberDy.isEmpty() || uniqueBillno.checkRepeatDateInDB(entityOf(generateNumberDy.get(0)), BILL_NO, byNumber,
                getQFilterExistsUniqueBillNo(BILL_NO, byNumber)).isEmpty();
    }

    protected QFilter[] getQFilterExistsUniqueBillNo(String billNoFldKey, LinkedHashMap<String, DynamicObject> billsByNumber) {
        return new QFilter(billNoFldKey, "in", new ArrayList<>(billsByNumber.keySet())).toArray();
    }

    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject bill) {
        return new QFilter(billNoFldKey, "=", number).and(new QFilter("id", "!=", bill.getPkValue())).toArray();
    }

    protected boolean validateOperateKey() {
        return true;
    }

    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo, DynamicObject bill) {
        return false;
    }

    protected CodeRuleInfo checkCodeRule(String entityNum, List<CodeRuleInfo> codeRuleList, DynamicObject bill) {
        return codeRuleList.isEmpty() ? null : codeRuleList.get(0);
    }

    private BillEntityType billEntityType() {
        return getBillEntityType() instanceof BillEntityType ? (BillEntityType) getBillEntityType() : null;
    }

    private String entityOf(DynamicObject bill) {
        return getBillEntityType() != null ? getBillEntityType().getName() : bill.getDataEntityType().getName();
    }
}
