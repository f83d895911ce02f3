/*
 * Converts one period-opening or year-total dataset row into a SubsidiaryRow for the subsidiary
 * ledger export. It reads lookup maps and filter settings that the owning chain registered in the
 * shared Context. Row type "1" fills closing balances, and any other row type fills year-to-date
 * debit and credit totals. Currency, measure unit and flex fields follow the filter.
 */
package kd.fi.gl.report.export.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;

public class PeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        // The keys read here are registered by BatchProcessorChain.initContext, which must run
        // before rows are fed; a missing key gives null, and the first use of that map then
        // throws.
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) context.query("periodMap");
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) context.query("orgCurLocalMap");
        FilterInfo filterInfo = (FilterInfo) context.query("filterInfo");
        Map<Long, String> orgnameMap = (Map<Long, String>) context.query("orgnameMap");

        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();

        subsidiaryRow.setRowtype(row.getString("rowtype"));
        subsidiaryRow.setOrgId(row.getLong("orgid"));
        subsidiaryRow.setOrgName(orgnameMap.get(row.getLong("orgid")));
        subsidiaryRow.setAccountId(row.getLong("accountid"));
        subsidiaryRow.setAccountMasterId(row.getLong("accountmasterid"));
        subsidiaryRow.setAccountName(row.getString("accountname"));
        subsidiaryRow.setAccountNumber(row.getString("accountnumber"));
        subsidiaryRow.setAccountDc(row.getInteger("accountdc"));
        subsidiaryRow.setVoucherDesc(row.getString("desc"));
        subsidiaryRow.setPeriodId(row.getLong("period"));
        // Each row's period id must be a key of periodMap, otherwise getPeriodyear is called on
        // null.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());

        // With quantities hidden, the measure unit is forced to 0 instead of being read from the
        // row.
        if(!filterInfo.getBoolean("showqty")){
            subsidiaryRow.setMeasureUnitId(0L);
        } else {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
        }
        // "basecurrency" takes the org's local currency and "allcurrency" takes each row's own
        // currency column; any other value is parsed as a currency id, so a filter value of "5"
        // gives 5L.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(orgCurLocalMap.get(row.getLong("orgid")));
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(Long.valueOf(filterInfo.getString("currency")));
        } else {
            subsidiaryRow.setCurrencyId(row.getLong("currencycolumn"));
        }

        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("orgid")));

        // Row type "1" carries closing balances and every other type carries year debit and credit
        // totals, so the other group of fields stays unset.
        if (Objects.equals(subsidiaryRow.getRowtype(), "1")) {
            subsidiaryRow.setEndFor(row.getBigDecimal("endfor"));
            subsidiaryRow.setEndLocal(row.getBigDecimal("endlocal"));
            subsidiaryRow.setEndQty(row.getBigDecimal("endqty"));
        } else {
            subsidiaryRow.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
            subsidiaryRow.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
            subsidiaryRow.setYearDebitQty(row.getBigDecimal("yeardebitqty"));
            subsidiaryRow.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
            subsidiaryRow.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
            subsidiaryRow.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
        }

        // compareTo returns only -1, 0 or 1, so this stores the sign of the local end balance:
        // -20.00 gives -1 and 0.00 gives 0.
        subsidiaryRow.setEndDC(subsidiaryRow.getEndLocal().compareTo(BigDecimal.ZERO));
        List<String> flexFields = (List<String>) context.query("flexFieldNames");
        // Pairs each flex field name with the row's value in the column of the same name, in the
        // order of flexFieldNames.
        Tuple<String,Object>[] flexTuple = new Tuple[flexFields.size()];
        for (int i = 0; i < flexFields.size(); i++) {
            flexTuple[i] = Tuple.create(flexFields.get(i), row.get(flexFields.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);
        return subsidiaryRow;
    }
}
