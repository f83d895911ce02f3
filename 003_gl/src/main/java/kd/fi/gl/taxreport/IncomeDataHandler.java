/*
 * Supplies the income-report parts of the tax-report summary, matching rows on the project master
 * id. Parent and child rows are read by organization, account table, report type and book type,
 * and the parent's expressions by the same keys. Each child's balances come from the shared
 * collection helper. Each output row holds two amounts keyed by the parent row's dbrowid.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

public class IncomeDataHandler extends AbstractTaxReportDataHandler {

    @Override
    protected DynamicObjectCollection getParentBalSheet(TaxReportParam param) {
        // Parent rows fix the output row order and which project master ids can receive child
        // amounts.
        return TaxReportFormHelper.getIncomeEdit(
                Collections.singleton(param.getParentOrg()),
                param.getAccTableId(),
                param.getType(),
                new QFilter("booktype", "=", param.getBookTypeId()).toArray()
        );
    }

    @Override
    protected DynamicObjectCollection getChildBalSheet(Long childOrg, TaxReportParam param) {
        // Child rows are paired with the child's balances by index, so both must list rows in the
        // same order.
        return TaxReportFormHelper.getIncomeEdit(
                Collections.singleton(childOrg),
                param.getAccTableId(),
                param.getType(),
                new QFilter("booktype", "=", param.getBookTypeId()).toArray()
        );
    }

    @Override
    protected List<List<BigDecimal>> collectChildOrgBal(Long childOrg, TaxReportParam param) {
        return TaxReportFormHelper.collectBal(
                Collections.singletonList(childOrg),
                Collections.singleton(childOrg),
                param.getOrgViewId(),
                param.getBookTypeId(),
                param.getAccTableId(),
                param.getPeriodTypeId(),
                param.getPeriodId(),
                param.getType(),
                param.getEntityType(),
                param.getAmtprecision(),
                false);
    }

    @Override
    protected DynamicObjectCollection getSheetExps(TaxReportParam param) {
        // Expressions come from the parent only, and the report type selects which income
        // expressions are read.
        Set<Long> orgIds = Collections.singleton(param.getParentOrg());
        return TaxReportFormHelper.getIncomeExps(orgIds, param.getAccTableId(), param.getBookTypeId(), param.getType());
    }

    @Override
    protected void handleSingleOrgRowAmt(Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param) {
        // Adds the first two amounts of balance row i into the parent entry for sheet row i's
        // project master id, skipping ids the parent lacks. Example: a parent entry [0, 0] plus
        // child rows [30, 10] and [5, 2] ends as [35, 12].
        for (int i = 0; i < childBalSheet.size(); i++) {
            DynamicObject childBal = childBalSheet.get(i);
            List<BigDecimal> balVals = resultList.get(i);
            Long masterId = childBal.getLong("projectmasterid");
            if (!itemAndAmtMap.containsKey(masterId)) {
                continue;
            }
            BigDecimal[] amtVals = itemAndAmtMap.get(masterId).item2;
            if (amtVals != null) {
                amtVals[0] = amtVals[0].add(balVals.get(0));
                amtVals[1] = amtVals[1].add(balVals.get(1));
            }
        }
    }

    @Override
    protected Map<String, List<BigDecimal>> transToMap(Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, List<Long> rowAndItemMap, TaxReportParam param) {
        Map<String, List<BigDecimal>> resultMap = new LinkedHashMap<>(itemAndAmtMap.size());
        // Walks the parent's master ids in sheet order and outputs two amounts per row, zeros
        // where no array was set, keyed by the row's dbrowid.
        for (Long item : rowAndItemMap) {
            List<BigDecimal> singleRow = new ArrayList<>(4);
            BigDecimal[] amt = itemAndAmtMap.get(item).item2;
            if (amt != null) {
                singleRow.add(amt[0]);
                singleRow.add(amt[1]);
            } else {
                singleRow.add(BigDecimal.ZERO);
                singleRow.add(BigDecimal.ZERO);
            }
            resultMap.put(itemAndAmtMap.get(item).item1, singleRow);
        }
        return resultMap;
    }
}
