// Stand-in for the host platform: ReportHost, the host's part that runs a report data plug-in.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Builds a ReportQueryParam with filter items, hands it to a report data plug-in, runs its query and reads
 * the DataSet back as rows (field name to value).
 * <pre>
 * List&lt;Map&lt;String, Object&gt;&gt; rows = ReportHost.run(new AccBalanceQueryRpt(), ReportHost.param("org", 1L, "currency", "basecurrency"));
 * </pre>
 */
public final class ReportHost {
    private ReportHost() {
    }

    /** A query parameter whose filter holds these (name, value) items. */
    public static ReportQueryParam param(Object... namesAndValues) {
        ReportQueryParam p = new ReportQueryParam();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            p.getFilter().addFilterItem((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return p;
    }

    public static List<Map<String, Object>> run(AbstractReportListDataPlugin plugin, ReportQueryParam param) throws Throwable {
        return run(plugin, param, null);
    }

    /**
     * Each query is a request of its own: what the thread cached for an earlier one is gone. Where the plug-in
     * splits its query (queryBatchBy gives rows), the query runs once per batch row, with that row as the
     * current batch, and the rows of all batches come back in order.
     */
    public static List<Map<String, Object>> run(AbstractReportListDataPlugin plugin, ReportQueryParam param, Object selectedObj) throws Throwable {
        ThreadCache.clear();
        plugin.setQueryParam(param);
        plugin.setSelectedObj(selectedObj);
        List<Row> batches = new ArrayList<>();
        DataSet batchBy = plugin.queryBatchBy(param);
        if (batchBy != null) {
            batchBy.forEach(batches::add);
        }
        if (batches.isEmpty()) {
            return rows(plugin.query(param, selectedObj));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row batch : batches) {
            param.byBatchInfo().setCurrentBatchRows(new ArrayList<>(java.util.Collections.singletonList(batch)));
            rows.addAll(rows(plugin.query(param, selectedObj)));
        }
        return rows;
    }

    /** The rows of a DataSet (read through and closed); none for null. */
    public static List<Map<String, Object>> rows(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ds == null) {
            return rows;
        }
        RowMeta meta = ds.getRowMeta();
        for (Row r : ds) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                m.put(meta.getFieldName(i), r.get(i));
            }
            rows.add(m);
        }
        ds.close();
        return rows;
    }
}
