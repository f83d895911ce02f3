/*
 * Queries voucher data for the auxiliary subledger report, narrowed to the assistant-group ids
 * that are keys of assistValueMap. The constructor installs an AuxSubLedgerVouFunction sharing the
 * same map as the output function. getDataSet splits the ids into batches, runs one voucher query
 * per batch with an assgrp in-filter appended, and unions the results.
 */
package kd.fi.gl.report.auxi;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.subledger.SubLedgerVouSelector;

public class AuxSubLedgerVouSelector extends SubLedgerVouSelector {

    private final Map<Long, List<Object>> assistValueMap;

    private final static Log LOG = LogFactory.getLog(AuxSubLedgerVouSelector.class);

    public AuxSubLedgerVouSelector(AuxSubLedgerReportQuery reportQuery, QFilter voucherFilter, Map<Long, List<Object>> assistValueMap) {
        super(reportQuery, voucherFilter);
        // The function receives the map as an argument, so it does not depend on
        // this.assistValueMap, which is assigned only after this call.
        initFunction(assistValueMap);
        this.assistValueMap = assistValueMap;
    }

    private void initFunction(Map<Long, List<Object>> assistValueMap) {
        AuxSubLedgerVouFunction function = new AuxSubLedgerVouFunction(this, assistValueMap);
        super.setOutPutFunction(function);
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A null argument falls back to the inherited qFilters.
        QFilter[] filters = filter == null ? qFilters : filter;
        // One spare slot at the end holds the assgrp in-filter; it is overwritten for each batch,
        // and the array is reused across the queries.
        QFilter[] finalfilters = new QFilter[filters.length + 1];
        System.arraycopy(filters, 0, finalfilters, 0, filters.length);
        // Batch size comes from the orm.opt.in.maxsize system property, default 500000; a
        // non-numeric value throws NumberFormatException.
        int ormOptInMaxsize = Integer.parseInt(System.getProperty("orm.opt.in.maxsize", "500000"));

        List<Long> assitGrpIds = new ArrayList<>(assistValueMap.keySet());
        List<DataSet> subDatasets = new ArrayList<>(2);
        // Example: 1,200,000 ids at the default size give batches of 500000, 500000 and 200000, so
        // three queries are unioned.
        Lists.partition(assitGrpIds, ormOptInMaxsize).forEach(batch -> {
            finalfilters[filters.length] = new QFilter("entries.assgrp", "in", batch);
            LOG.info("report query filter as: " + StringUtils.join(finalfilters));
            subDatasets.add(VoucherQueryUtils.queryDataSet(selField, finalfilters, null, -1));
        });
        // A single batch is returned directly without a union.
        if (subDatasets.size() == 1) {
            return subDatasets.get(0);
        }
        return subDatasets.get(0).union(subDatasets.subList(1, subDatasets.size()).toArray(new DataSet[0]));
    }

}
