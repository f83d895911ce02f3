/*
 * Builds the current-period total row and the year cumulative row for one selected sub-ledger
 * line. It starts from the cached opening and year rows. It then sums the period's voucher entries
 * with every dimension pinned to that line's values. From these it derives period debit, credit
 * and closing balance, and adds them into the year row.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.TotalQuery;
import kd.fi.gl.util.DataSetHelper;

public class SubLedgerTotalQuery implements TotalQuery<Object> {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {
        //读取本期期初余额、本年累计发生额
        DataSet beginAndYearDS = Algo.getCacheDataSet((String)context.query("beginAndYearCacheID"))
            .toDataSet(Algo.create(getClass().getSimpleName()+"#rebuild"), false);
        RowMeta rowMeta = beginAndYearDS.getRowMeta();
        // The cached data set is read by position: the first row is the opening row and the second
        // is the year row.
        Row beginRow = beginAndYearDS.next();
        SettableArrayRow yearRow = new SettableArrayRow(rowMeta, ((AbstractRow)beginAndYearDS.next()).values(), false);
        SettableArrayRow periodRow = null;
        SubLedgerQueryRpt subLedgerQueryRpt = new SubLedgerQueryRpt(queryParam, selectedObj);
        subLedgerQueryRpt.initReportQuery();
        SubLedgerReportQuery reportQuery = subLedgerQueryRpt.getReportQuery();
        // The selector starts from the report's voucher filters, which getVchSumRow then narrows
        // to this line's dimensions.
        SubLedgerVouSelector selector = new SubLedgerVouSelector(reportQuery, queryParam.getFilter().getCommFilter("gl_voucher"));
        //从凭证中统计本期累计发生额
        Row vchSum = getVchSumRow(selector, yearRow);
        DataSetHelper.logRow("vchSum", (AbstractRow) vchSum);
        SubLedgerOutPutIndex outPutIndex = new SubLedgerOutPutIndex(reportQuery);
        // 合计行
        periodRow = new SettableArrayRow(rowMeta);
        // The period row starts as a copy of the year row so it keeps the line's dimension values.
        // It is then marked with row type 4 and has its amounts replaced.
        System.arraycopy(yearRow.values(), 0, periodRow.values(), 0, rowMeta.getFieldCount());
        periodRow.setValue(outPutIndex.getRowTypeIndex(), "4");
        //汇总借和贷
        int[] creditIndexes = outPutIndex.getCreditIndexes();
        int[] debitIndexes = outPutIndex.getDebitIndexes();
        int[] endIndexes = outPutIndex.getEndIndexesArr();
        // The same indexes are used on the voucher sum row, the cached rows and the result rows,
        // so all of them must share one column layout.
        copyFields(vchSum, creditIndexes, periodRow, creditIndexes);
        copyFields(vchSum, debitIndexes, periodRow, debitIndexes);
        //期末=借方发生额-贷方发生额+期初
        for (int i = 0; i < endIndexes.length; i++) {
            // Example: opening end 100, period debit 30 and credit 10 give 30 - 10 + 100 = 120.
            BigDecimal vchSumEnd = (BigDecimal)RptUtil.subtract(periodRow.get(debitIndexes[i]), periodRow.get(creditIndexes[i]));
            periodRow.setValue(endIndexes[i], RptUtil.sum(beginRow.getBigDecimal(endIndexes[i]), vchSumEnd));
        }
        //累计行借和贷
        for (int i = 0; i < debitIndexes.length; i++) {
            // The year row's debit and credit gain the period amounts. Its closing balance is then
            // copied from the period row, so this must run after the period end is computed.
            yearRow.setValue(debitIndexes[i], RptUtil.sum(yearRow.getBigDecimal(debitIndexes[i]), periodRow.getBigDecimal(debitIndexes[i])));
            yearRow.setValue(creditIndexes[i], RptUtil.sum(yearRow.getBigDecimal(creditIndexes[i]), periodRow.getBigDecimal(creditIndexes[i])));
        }
        //累计行期末
        copyFields(periodRow, outPutIndex.getEndIndexesArr(), yearRow, outPutIndex.getEndIndexesArr());

        DataSetBuilder resultBuilder = Algo.create(getClass().getSimpleName() + "#resultBuild").createDataSetBuilder(rowMeta);
        resultBuilder.append(periodRow);
        resultBuilder.append(yearRow);
        return resultBuilder.build();
    }

    /**
     * Pins org, period and, when present, currency, measure unit and each common assist to the
     * year row's values with equality filters. Original filters on those properties are dropped,
     * and with common assist sums every comassist filter goes too. Debit, credit, foreign and
     * quantity amounts are then summed over the matching voucher entries, with quantity split by
     * direction: entrydc -1 counts as credit and 1 as debit.
     */
    private Row getVchSumRow(SubLedgerVouSelector selector, Row yearRow) {
        SubLedgerOutPutIndex outPutIndex = selector.getReportQuery().getOutPutIndex();
        VoucherSchema schema = VoucherSchema.instance;
        List<QFilter> originFilters = Arrays.stream(selector.getFilters()).collect(Collectors.toList());
        Map<String, QFilter> dimKey2FilterMap = new HashMap<>(originFilters.size());
        dimKey2FilterMap.put(schema.org.toFullName(), new QFilter(schema.org.toFullName(), "=", yearRow.getLong(outPutIndex.getOrgIndex())));

        SubLedgerReportQuery reportQuery = selector.getReportQuery();
        if (reportQuery.getQueryParam().isShowComAssistSum()) {
            originFilters.removeIf(filter -> filter.getProperty().contains("comassist"));
            List<String> commonAssists = selector.qpRpt.getCommonAssistsForGroup();
            for (int i = 0; i < commonAssists.size(); i++) {
                // Keys follow the group order: with common assists [a, b], entries.a takes the
                // value at common assist index 0 and entries.b the value at index 1.
                String key = "entries." + commonAssists.get(i);
                dimKey2FilterMap.put(key, new QFilter(key, "=", yearRow.getLong(outPutIndex.getComAssistIndex(i))));
            }
        }
        // Currency and unit are pinned only when the layout has those columns; the unit also needs
        // quantity sums shown.
        if (outPutIndex.getCurrencyIndex() != -1) {
            dimKey2FilterMap.put(schema.currency.toFullName(), new QFilter(schema.currency.toFullName(), "=", yearRow.getLong(outPutIndex.getCurrencyIndex())));
        }
        if (outPutIndex.getMeasureunitIndex() != -1 && reportQuery.getQueryParam().isShowSumQty()) {
            dimKey2FilterMap.put(schema.unit.toFullName(), new QFilter(schema.unit.toFullName(), "=", yearRow.getLong(outPutIndex.getMeasureunitIndex())));
        }
        { //期间
            dimKey2FilterMap.put(schema.period.toFullName(), new QFilter(schema.period.toFullName(), "=", yearRow.getLong(outPutIndex.getPeriodIndex())));
        }

        originFilters.removeIf(filter -> dimKey2FilterMap.containsKey(filter.getProperty())); // 把原filter里的过滤条件精简掉
        originFilters.addAll(dimKey2FilterMap.values());

        DataSet vouchers = VoucherQueryUtils.queryDataSet(
            Prop.toSelectFieldStr(new Prop[] {schema.debitLocal, schema.creditLocal, schema.creditOri, schema.debitOri, schema.qty, schema.dc}),
            originFilters.toArray(new QFilter[0]), null, -1);

        // groupBy with no fields sums every matching entry into a single row, so exactly one row
        // is read below.
        DataSet vchSum = vouchers
            .addField("case when entries.entrydc='-1' then entries.quantity else 0 end", "creditQty")
            .addField("case when entries.entrydc='1' then entries.quantity else 0 end", "debitQty")
            .select(new String[] {
                schema.debitLocal.toFullName(), schema.creditLocal.toFullName(),
                schema.creditOri.toFullName(), schema.debitOri.toFullName(),
                "creditQty", "debitQty"
            })
            .groupBy().sum(schema.debitLocal.toFullName())
            .sum(schema.creditLocal.toFullName())
            .sum(schema.creditOri.toFullName())
            .sum(schema.debitOri.toFullName())
            .sum("creditQty").sum("debitQty").finish();

        // 无分组字段的汇总只有一行
        assert vchSum.hasNext();
        Row vchSumRow = vchSum.next();

        // Results go into a row of the report layout; columns the layout lacks, such as the
        // foreign ones when currency is not queried, are skipped.
        RowMeta rowMeta = outPutIndex.getRowMeta();
        SettableArrayRow row = new SettableArrayRow(rowMeta);
        setIfExist(row, rowMeta, "creditlocal", vchSumRow.getBigDecimal(schema.creditLocal.toFullName()));
        setIfExist(row, rowMeta, "creditfor", vchSumRow.getBigDecimal(schema.creditOri.toFullName()));
        setIfExist(row, rowMeta, "creditqty", vchSumRow.getBigDecimal("creditQty"));

        setIfExist(row, rowMeta, "debitlocal", vchSumRow.getBigDecimal(schema.debitLocal.toFullName()));
        setIfExist(row, rowMeta, "debitfor", vchSumRow.getBigDecimal(schema.debitOri.toFullName()));
        setIfExist(row, rowMeta, "debitqty", vchSumRow.getBigDecimal("debitQty"));

        return row;
    }

    private void setIfExist(SettableArrayRow row, RowMeta rowMeta, String field, BigDecimal value) {
        int fieldIndex = rowMeta.getFieldIndex(field, false);
        if (fieldIndex != -1) {
            row.setValue(fieldIndex, value);
        }
    }

    /**
     * Copies src[srcIndexes[i]] to dst[dstIndexes[i]]. The loop runs over dstIndexes, so
     * srcIndexes must be at least as long.
     */
    private void copyFields(Row src, int[] srcIndexes, SettableArrayRow dst, int[] dstIndexes) {
        for (int i = 0; i < dstIndexes.length; i++) {
            dst.setValue(dstIndexes[i], src.get(srcIndexes[i]));
        }
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, DataSet detailDS, Context context) {
        // Ignores the detail rows and returns an empty data set that keeps their layout.
        return Algo.create(getClass().getName()+"#emptyDs ").createDataSet(Collections.emptyIterator(), detailDS.getRowMeta());
    }
}
