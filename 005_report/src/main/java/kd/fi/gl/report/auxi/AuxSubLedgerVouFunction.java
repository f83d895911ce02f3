/*
 * Turns each voucher row into an output array for the auxiliary subledger report and decides
 * whether to emit it. The assistant values found for the row's assgrp id are laid over the array,
 * and the org column is copied in. The query's hyper-click and all-empty-assgrp flags, together
 * with the per-position filter sets, then decide whether the array reaches the consumer. The
 * two-argument output forwards to the three-argument one with a consumer that calls collect on the
 * collector.
 */
package kd.fi.gl.report.auxi;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.subledger.SubLedgerVouFunction;

public class AuxSubLedgerVouFunction extends SubLedgerVouFunction {

    private AuxSubLedgerVouSelector selector;
    private AuxSubLedgerOutPutIndex opIndex;

    /**
     * Keyed by assgrp id; position i of each list goes to opIndex.getAssistValIndexes()[i] and is
     * checked against the i-th filter set in hyper-click mode.
     */
    private Map<Long, List<Object>> assistValueMap;

    public AuxSubLedgerVouFunction(AuxSubLedgerVouSelector selector, Map<Long, List<Object>> assistValueMap) {
        super(selector);
        // Both fields are read back from the superclass and cast, so the superclass constructor
        // must have set them to the auxiliary subtypes or these casts throw.
        this.selector = (AuxSubLedgerVouSelector) super.selector;
        this.opIndex = (AuxSubLedgerOutPutIndex) super.opIndex;
        this.assistValueMap = assistValueMap;
    }

    @Override
    public void output(Row row, ICollector collector) {
        output(row, collector, x -> x.t1.collect(x.t2));

    }

    @SuppressWarnings({"unchecked", "DuplicatedCode"})
    public void output(Row row, ICollector collector, Consumer<Tuple2<ICollector, Object[]>> consumer) {
        // An assgrp of 0 means the row has no assistant group, so its assistant slots keep
        // whatever getData produced.
        long assgrp = row.getLong(selector.getAssgrpIndex());
        List<Object> assVals = assistValueMap.get(assgrp);
        Object[] data = getData(row);
        if (assgrp != 0 && assVals != null) {
            int[] assistValIndexes = opIndex.getAssistValIndexes();
            for (int i = 0; i < assistValIndexes.length; i++) {
                // Assumes each value list is at least as long as assistValIndexes; a shorter list
                // throws IndexOutOfBoundsException.
                data[assistValIndexes[i]] = assVals.get(i);
            }
        }
        data[opIndex.getOrgIndex()] = row.get(selector.getOrgIndex());
        QueryParamRpt qpRpt = selector.getReportQuery().getQueryParam();
        LinkedList<Set<Object>> filterAssistValList = qpRpt.getFilterAssistValList();
        // With all-empty-assgrp set, only rows without assistant values are emitted here; rows
        // with values fall through and are dropped.
        if (qpRpt.isHyperClick()) {
            if (qpRpt.isAllEmptyAssgrp() && (assVals == null || assgrp == 0)) {
                consumer.accept(new Tuple2<>(collector, data));
            } else if(!qpRpt.isAllEmptyAssgrp()) {
                boolean iscollect = true;
                // Example: filters [{}, {A}] pass assVals [null, A]; [X, A] fails at 0 because an
                // empty set demands a null value; a null list fails at 1.
                for (int i = 0; i < filterAssistValList.size(); i++) {
                    if (CollectionUtils.isEmpty(filterAssistValList.get(i))) {
                        if (null != assVals && null != assVals.get(i)) {
                            iscollect =false;
                            break;
                        }
                    } else if (null == assVals || null == assVals.get(i) || !(filterAssistValList.get(i).contains(assVals.get(i)))){
                        iscollect =false;
                        break;
                    }
                }
                if (iscollect){
                    consumer.accept(new Tuple2<>(collector, data));
                }
                return;
            }
        } else {
            if (qpRpt.isAllEmptyAssgrp()) {
                // Looks for any non-empty filter set; with one present, only rows carrying
                // assistant values are kept, otherwise every row passes.
                Optional<Set<Object>> filterOptional = filterAssistValList.stream().filter(x -> !CollectionUtils.isEmpty(x)).findAny();
                if (filterOptional.isPresent()) {
                    if (assgrp != 0 && assVals != null) {
                        consumer.accept(new Tuple2<>(collector, data));
                    }
                } else {
                    consumer.accept(new Tuple2<>(collector, data));
                }
            } else if (assgrp != 0 && assVals != null) {
                consumer.accept(new Tuple2<>(collector, data));
            }
        }
    }
}
