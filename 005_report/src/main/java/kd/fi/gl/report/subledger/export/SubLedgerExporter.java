package kd.fi.gl.report.subledger.export;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.report.subledger.export.source.BalanceSourceBuilder;
import kd.fi.gl.report.subledger.export.source.BeginVoucherBuilder;
import kd.fi.gl.report.subledger.export.source.VoucherSourceBuilder;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;

/**
 * Exports the sub-ledger of several orgs into one Excel file. For each org (in the given order)
 * the begin balances, opening vouchers, year totals before the start period and the vouchers are
 * read as separately sorted sources, merged by the order dimensions (then row type), turned into
 * SubLedgerRows by the column managers and pushed through the business workers to the Excel
 * writer. Returns the chain context: "downloadUrl" (list of urls) and "totalCount".
 */
public class SubLedgerExporter {

    private static final Log logger = LogFactory.getLog(SubLedgerExporter.class);

    private SubLedgerExporter() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Context export(ReportList reportList, ExportOption exportOption, FilterInfo filterInfo, Long[] orgIds) {
        try (SubLedgerQueryContext context = SubLedgerQueryContext.open(filterInfo, orgIds)) {
            List<AbstractWorker<SubLedgerRow, SubLedgerRow>> workers = context.getBizWorkers();
            BatchProcessorChain.Builder builder = new BatchProcessorChain.Builder(exportOption,
                    new SubLedgerRowConverter(context, exportOption.isRecycleRowStorage()), workers.get(0));
            for (int i = 1; i < workers.size(); i++) {
                builder.append(workers.get(i));
            }
            builder.appendLast(new ReportExcelTransformer(reportList, context.getBatchSize(), filterInfo));
            BatchProcessorChain<SubLedgerRow, ?> chain = builder.build();
            chain.registerContext("filterInfo", filterInfo);
            chain.registerContext("totalCount", 0);
            chain.registerContext("timer", context.timer);
            chain.registerRowMeta(context.getRowMeta());

            Map<Long, String> orgNames = context.getOrgNameCache();
            if (!exportOption.isSplitByOrg()) {
                exportOption.setConditionOrgName(String.join(";", orgNames.values()));
            }
            for (int i = 0; i < orgIds.length; i++) {
                Long orgId = orgIds[i];
                exportOption.setOrgId(orgId);
                exportOption.setOrgName(orgNames.get(orgId));
                if (exportOption.isSplitByOrg()) {
                    exportOption.setConditionOrgName(orgNames.get(orgId));
                }
                if (exportOption.getExportProgress() != null) {
                    Map<String, Object> progressData = new HashMap<>(4);
                    progressData.put("orgName", orgNames.get(orgId));
                    exportOption.getExportProgress().feedbackCustData(progressData);
                    exportOption.getExportProgress().feedbackProgress(orgIds.length, i);
                }
                // the last org's feed flushes the workers' pending rows and writes the file
                chain.setFinalDataSetFlag(i == orgIds.length - 1);
                chain.getProcessors().forEach(processor -> processor.reset());
                List<DataSet> sources = buildSources(orgId);
                try {
                    chain.feed(new OrderedDataSetMerger(sources, getComparator(context), context.getRowStorage()).getIterator());
                } finally {
                    sources.forEach(DataSet::close);
                }
                logger.info("subledger export feed finished, org: {}", orgId);
            }
            return chain.getContext();
        } finally {
            SubLedgerQueryContext.reset();
        }
    }

    /**
     * The sorted sources of one org: begin balances, opening vouchers (date search only), the year
     * totals before the start period and the vouchers of the query range.
     */
    private static List<DataSet> buildSources(Long orgId) {
        Long[] orgs = new Long[]{orgId};
        BalanceSourceBuilder balance = new BalanceSourceBuilder(orgs);
        return Arrays.asList(balance.beginBalance(), new BeginVoucherBuilder(orgs).build(), balance.yearBalance(),
                new VoucherSourceBuilder(orgs).build());
    }

    /**
     * Order dimensions in their order (period last), then row type, so a dimension's begin rows come
     * before its vouchers and the year total before the start period's period total.
     */
    private static java.util.Comparator<Row> getComparator(SubLedgerQueryContext context) {
        List<String> dims = context.getOrderDimensions();
        dims.add("rowtype");
        return (r1, r2) -> {
            for (String dim : dims) {
                int res = compareValue(r1.get(dim), r2.get(dim));
                if (res != 0) {
                    return res;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValue(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        }
        if (o1 instanceof Number && o2 instanceof Number) {
            return Long.compare(((Number) o1).longValue(), ((Number) o2).longValue());
        }
        if (o1.getClass() == o2.getClass() && o1 instanceof Comparable) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareToIgnoreCase(o2.toString());
    }

    /**
     * Fills a new SubLedgerRow of the source row's type through every enabled column manager; the
     * merged source row goes back to the row storage when recycling is on.
     */
    static class SubLedgerRowConverter implements IDatasetRowTypeConverter<SubLedgerRow> {
        private final SubLedgerQueryContext queryContext;
        private final boolean recycle;

        SubLedgerRowConverter(SubLedgerQueryContext queryContext, boolean recycle) {
            this.queryContext = queryContext;
            this.recycle = recycle;
        }

        @Override
        public SubLedgerRow convertTo(Context context, Row row) {
            SubLedgerRow newRow = new SubLedgerRow(String.valueOf(row.get("rowtype")));
            for (SubLedgerColumnManager cm : queryContext.getCms()) {
                cm.fillRow(row, newRow);
            }
            if (recycle && row instanceof AbstractRow) {
                queryContext.getRowStorage().recycleOne((AbstractRow) row);
            }
            return newRow;
        }
    }
}
