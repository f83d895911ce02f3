/*
 * Supplies the balance-sheet parts of the tax-report summary. It reads the parent's and each
 * child's sheet rows filtered by book type, the parent's expressions, each child's collected
 * balances, and adds and outputs the amounts. Only asset and equity entries are added here; for
 * any other entity type handleSingleOrgRowAmt leaves the totals at their zero starting values.
 * Each output row holds two amounts, keyed by the parent row's dbrowid.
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

public class BalanceSheetDataHandler extends AbstractTaxReportDataHandler {

    /**
     * Entry entity names that decide which master id field a sheet row is matched on.
     */
    private static final String assetEntryKey = "assetentryentity";
    private static final String equityEntryKey = "equityentryentity";

    @Override
    protected DynamicObjectCollection getParentBalSheet(TaxReportParam param) {
        // Parent sheet rows for one organization, account table and book type, with the fields and
        // order taken from the parameter; that order fixes the output row order.
        return TaxReportFormHelper.getBalSheetsByEntityType(
                Collections.singleton(param.getParentOrg()),
                param.getAccTableId(),
                new QFilter[] {
                        new QFilter("booktype", "=", param.getBookTypeId())},
                param.getSelectField(),
                param.getOrderBys()
        );
    }

    @Override
    protected DynamicObjectCollection getChildBalSheet(Long childOrg, TaxReportParam param) {
        // Same query for one child; its row order must match the child's collected balances, which
        // are paired with it by index.
        return TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(childOrg),
                param.getAccTableId(),
                new QFilter[] {
                        new QFilter("booktype", "=", param.getBookTypeId())},
                param.getSelectField(),
                param.getOrderBys()
        );
    }

    @Override
    protected List<List<BigDecimal>> collectChildOrgBal(Long childOrg, TaxReportParam param) {
        // Collects one child's balances alone, passing the child as both the organization list and
        // the organization set.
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
        // Expressions are read for the parent only, so total rows follow the parent's layout.
        Set<Long> orgIds = Collections.singleton(param.getParentOrg());
        return TaxReportFormHelper.getBalSheetExps(orgIds, param.getAccTableId(), param.getBookTypeId());
    }

    @Override
    protected void handleSingleOrgRowAmt(Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param) {
        // Pairs sheet row i with balance row i and adds its first two amounts into the parent
        // entry with the same asset or equity master id, ignoring ids the parent lacks. Example: a
        // parent entry [0, 0] after child rows [100, 50] and [20, 5] holds [120, 55].
        for (int i = 0; i < childBalSheet.size(); i++) {
            DynamicObject childBal = childBalSheet.get(i);
            List<BigDecimal> balVals = resultList.get(i);
            if (assetEntryKey.equals(param.getEntityType())) {
                Long assetMasterId = childBal.getLong("assetmasterid");
                if (itemAndAmtMap.containsKey(assetMasterId)) {
                    BigDecimal[] assetAmtVals = itemAndAmtMap.get(assetMasterId).item2;
                    if (assetAmtVals != null) {
                        assetAmtVals[0] = assetAmtVals[0].add(balVals.get(0));
                        assetAmtVals[1] = assetAmtVals[1].add(balVals.get(1));
                    }
                }
            } else if (equityEntryKey.equals(param.getEntityType())) {
                Long equityMasterId = childBal.getLong("equitymasterid");
                if (itemAndAmtMap.containsKey(equityMasterId)) {
                    BigDecimal[] equityAmtVals = itemAndAmtMap.get(equityMasterId).item2;
                    if (equityAmtVals != null) {
                        equityAmtVals[0] = equityAmtVals[0].add(balVals.get(0));
                        equityAmtVals[1] = equityAmtVals[1].add(balVals.get(1));
                    }
                }
            }
        }
    }

    @Override
    protected Map<String, List<BigDecimal>> transToMap(Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, List<Long> rowAndItemMap, TaxReportParam param) {
        Map<String, List<BigDecimal>> resultMap = new LinkedHashMap<>(itemAndAmtMap.size());
        // Emits rows in the parent's sheet order, two amounts each, or zeros when no array is set.
        // The key is the parent row's dbrowid, so two entries sharing a row id keep only the later
        // amounts.
        for (Long item : rowAndItemMap) {
            List<BigDecimal> singleRow = new ArrayList<>(2);
            BigDecimal[] assetAmt = itemAndAmtMap.get(item).item2;
            if (assetAmt != null) {
                singleRow.add(assetAmt[0]);
                singleRow.add(assetAmt[1]);
            } else {
                singleRow.add(BigDecimal.ZERO);
                singleRow.add(BigDecimal.ZERO);
            }
            resultMap.put(itemAndAmtMap.get(item).item1, singleRow);
        }
        return resultMap;
    }
}
