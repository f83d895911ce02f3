/*
 * Converts each batch of SubsidiaryRow into framework rows laid out by the chain context's
 * "rowMeta". It also reads "flexFieldNames" and an optional "orgnameMap" from that context.
 * Running balances live in the balances map and survive from batch to batch until reset() clears
 * them. Each row's end values are therefore the sum of every debit minus credit seen so far for
 * its org, account master and currency.
 */
package kd.fi.gl.report.export.processor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.fi.gl.report.subsidiary.SubsidiaryColIndex;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;

/**
 * Turns subsidiary ledger rows into rows of the registered row meta, carrying a running balance
 * (local, original, quantity) per org, account and currency across the batches of one data set.
 */
public class BalanceRowTransformer extends AbstractBatchTransformer<SubsidiaryRow, Row> {

    /**
     * Key to a three-slot array: [0] local amount, [1] original currency amount, [2] quantity,
     * each a running debit-minus-credit total.
     */
    private final Map<String, BigDecimal[]> balances = new HashMap<>(64);

    public BalanceRowTransformer(int batchSize) {
        super(batchSize);
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the balances means the next data set starts from zero instead of continuing the
        // totals of the previous one.
        balances.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Row> process(List<SubsidiaryRow> dataEntry) {
        // Context values are read and the column index is rebuilt on every batch, so every batch
        // uses whatever the chain context holds at that time.
        RowMeta rowMeta = (RowMeta) getOwnedChain().getContextProp("rowMeta");
        List<String> flexFieldNames = (List<String>) getOwnedChain().getContextProp("flexFieldNames");
        SubsidiaryColIndex index = SubsidiaryColIndex.of(rowMeta, flexFieldNames);
        Map<Long, String> orgnameMap = (Map<Long, String>) getOwnedChain().getContextProp("orgnameMap");
        List<Row> rows = new ArrayList<>(dataEntry.size());
        for (SubsidiaryRow x : dataEntry) {
            // The key uses the account master id, not the account id, so rows of different account
            // versions with one master share a balance; org 1, master 20 and currency 3 give
            // "1_20_3".
            String key = x.getOrgId() + "_" + x.getAccountMasterId() + "_" + x.getCurrencyId();
            BigDecimal[] bal = balances.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            // Trace: from zero, debit 100 and credit 30 give 70; a next row with credit 90 gives
            // -20. Original amount and quantity follow the same rule in their own slots.
            bal[0] = bal[0].add(x.getDebitLocal()).subtract(x.getCreditLocal());
            bal[1] = bal[1].add(x.getDebitFor()).subtract(x.getCreditFor());
            bal[2] = bal[2].add(x.getDebitQty()).subtract(x.getCreditQty());
            Object[] values = new Object[rowMeta.getFieldCount()];
            put(values, index.getAccountId(), x.getAccountId());
            put(values, index.getAccountName(), x.getAccountName());
            put(values, index.getAccountNumber(), x.getAccountNumber());
            put(values, index.getAccountDc(), x.getAccountDc());
            put(values, index.getOrgId(), x.getOrgId());
            // With an orgnameMap, the name comes from the map (null for an org not in it);
            // otherwise the row's own org name is used.
            put(values, index.getOrgName(), orgnameMap == null ? x.getOrgName() : orgnameMap.get(x.getOrgId()));
            put(values, index.getBizDate(), x.getBizDate());
            put(values, index.getDateField(), x.getBookedDate());
            put(values, index.getVoucherDesc(), x.getVoucherDesc());
            put(values, index.getVoucherId(), x.getVoucherId());
            put(values, index.getFentryId(), x.getVoucherEntryId());
            put(values, index.getVoucherNumber(), x.getVoucherNum());
            put(values, index.getPeriod(), x.getPeriodId());
            put(values, index.getLocalRate(), x.getLocalRate());
            put(values, index.getMeasureUnit(), x.getMeasureUnitId());
            put(values, index.getCurrencyColumn(), x.getCurrencyId());
            put(values, index.getBaseCurrency(), x.getBaseCurrency());
            // The direction column is the sign of the local running balance: 1, 0 or -1, e.g. -1
            // for a balance of -20.
            put(values, index.getDc(), bal[0].signum());
            put(values, index.getEndLocal(), bal[0]);
            put(values, index.getEndFor(), bal[1]);
            put(values, index.getEndQty(), bal[2]);
            put(values, index.getDebitLocal(), x.getDebitLocal());
            put(values, index.getCreditLocal(), x.getCreditLocal());
            put(values, index.getDebitFor(), x.getDebitFor());
            put(values, index.getCreditFor(), x.getCreditFor());
            put(values, index.getDebitQty(), x.getDebitQty());
            put(values, index.getCreditQty(), x.getCreditQty());
            put(values, index.getDebitPrice(), x.getDebitPrice());
            put(values, index.getCreditPrice(), x.getCreditPrice());
            List<Integer> flexIndexes = index.getFlexIndexes();
            // Flex columns and tuple entries are paired by position, stopping at the shorter of
            // the two; a row with a null tuple writes no flex values.
            for (int i = 0; i < flexIndexes.size() && x.getFlexTuple() != null && i < x.getFlexTuple().length; i++) {
                put(values, flexIndexes.get(i), x.getFlexTuple()[i].item2);
            }
            rows.add(RowFactory.createRow(rowMeta, values));
        }
        return rows;
    }

    /**
     * Positions outside the row (e.g. a negative index for a field the meta lacks) are ignored, so
     * such columns stay null.
     */
    private static void put(Object[] values, int index, Object value) {
        if (index >= 0 && index < values.length) {
            values[index] = value;
        }
    }
}
