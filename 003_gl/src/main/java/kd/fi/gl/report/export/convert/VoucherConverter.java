/*
 * Converts one voucher entry row of the dataset into a SubsidiaryRow, carrying the entry's dates,
 * voucher identity, local rate and debit and credit amounts. Lookup maps and the filter come from
 * the chain's shared Context. The entry's direction column voucherdc decides whether quantity and
 * price land on the debit or the credit side. Currency and measure unit follow the same filter
 * rules as the period-begin conversion.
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

public class VoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        // Holds the first map of the voucher type tuple built in BatchProcessorChain.initContext,
        // keyed by voucher type id.
        Map<Long, String> vouchertypeMap = (Map<Long, String>) context.query("vouchertypeMap");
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
        subsidiaryRow.setBizDate(row.getDate("bizdate"));
        subsidiaryRow.setBookedDate(row.getDate("datefield"));
        subsidiaryRow.setVoucherDesc(row.getString("desc"));
        subsidiaryRow.setVoucherId(row.getLong("voucherid"));
        subsidiaryRow.setVoucherEntryId(row.getLong("fentryid"));

        // Without a voucher type the number stays empty; otherwise it is the type's mapped name, a
        // space and the bill number, so name "X" with billno "001" gives "X 001".
        String voucherNumber = "";
        if (Objects.nonNull(row.getLong("vouchertype"))) {
            voucherNumber = vouchertypeMap.get(row.getLong("vouchertype")) + " " + row.getString("billno");
        }
        subsidiaryRow.setVoucherNum(voucherNumber);

        subsidiaryRow.setPeriodId(row.getLong("period"));
        // Each row's period id must be a key of periodMap, otherwise getPeriodyear is called on
        // null.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());

        subsidiaryRow.setLocalRate(row.getBigDecimal("localrate"));
        // "basecurrency" takes the org's local currency and "allcurrency" takes the row's currency
        // column; any other filter value is parsed as the currency id.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(orgCurLocalMap.get(row.getLong("orgid")));
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(Long.valueOf(filterInfo.getString("currency")));
        } else {
            subsidiaryRow.setCurrencyId(row.getLong("currencycolumn"));
        }

        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("orgid")));
        subsidiaryRow.setCreditFor(row.getBigDecimal("creditfor"));
        subsidiaryRow.setCreditLocal(row.getBigDecimal("creditlocal"));
        subsidiaryRow.setDebitFor(row.getBigDecimal("debitfor"));
        subsidiaryRow.setDebitLocal(row.getBigDecimal("debitlocal"));

        // A voucherdc of 1 puts the quantity on the debit side and -1 puts it on the credit side;
        // any other value leaves both quantities unset.
        if (row.getInteger("voucherdc") == 1) {
            subsidiaryRow.setDebitQty(row.getBigDecimal("quantity"));
        } else if (row.getInteger("voucherdc") == -1) {
            subsidiaryRow.setCreditQty(row.getBigDecimal("quantity"));
        }

        subsidiaryRow.setEndDC(subsidiaryRow.getEndLocal().compareTo(BigDecimal.ZERO));
        // Prices follow the same direction rule as quantities, but only when the filter shows
        // quantities; otherwise the measure unit is 0 and neither price is set.
        if(!filterInfo.getBoolean("showqty")){
            subsidiaryRow.setMeasureUnitId(0L);
        } else {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
            if (row.getInteger("voucherdc") == 1) {
                subsidiaryRow.setDebitPrice(row.getBigDecimal("price"));
            } else if (row.getInteger("voucherdc") == -1) {
                subsidiaryRow.setCreditPrice(row.getBigDecimal("price"));
            }
        }

        List<String> flexFields = (List<String>) context.query("flexFieldNames");
        // One name/value pair per flex field, taken from the row column of that name, in
        // flexFieldNames order.
        Tuple<String,Object>[] flexTuple = new Tuple[flexFields.size()];
        for (int i = 0; i < flexFields.size(); i++) {
            flexTuple[i] = Tuple.create(flexFields.get(i), row.get(flexFields.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);
        return subsidiaryRow;
    }
}
