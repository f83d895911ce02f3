/*
 * Filters rows of a subledger balance dataset by their assist values and hands each accepted row,
 * as an output array, to a consumer. The one-argument output sends it to
 * SubLedgerCollector.collectBeginData. For each row, the assist group id selects the assist values
 * from the shared assistValueMap, and these are written into the assist columns of the array
 * together with the org. The query's hyperlink-click and all-empty flags then decide which
 * acceptance rule applies.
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
import kd.fi.gl.report.subledger.SubLedgerBalFunction;
import kd.fi.gl.report.subledger.SubLedgerCollector;

public class AuxSubLedgerBalFunction extends SubLedgerBalFunction  {

    /**
     * Field initialisers run after super(selector) returns, so these cast the superclass's
     * selector and output index to their aux subtypes.
     */
    protected AuxSubLedgerBalSelector selector = (AuxSubLedgerBalSelector)super.selector;
    protected AuxSubLedgerOutPutIndex opIndex = (AuxSubLedgerOutPutIndex)super.opIndex;
    private Map<Long, List<Object>> assistValueMap;

    public AuxSubLedgerBalFunction(AuxSubLedgerBalSelector selector, Map<Long, List<Object>> assistValueMap) {
        super(selector);
        this.assistValueMap = assistValueMap;
    }

    @Override
    public void output(Row row, ICollector collector) {
        output(row,  collector, x -> ((SubLedgerCollector)x.t1).collectBeginData((Object[])x.t2));
    }

    public void output(Row row,  ICollector collector,Consumer<Tuple2<ICollector, Object[]>> consumer) {

        long assgrp = row.getLong(selector.getAssgrpIndex());
        List<Object> assVals = assistValueMap.get(assgrp);
        // An unseen group id is put into the map with a null value; assVals was read first, so for
        // this row it stays null.
        if (!assistValueMap.containsKey(assgrp)) {
            assistValueMap.put(assgrp, null);
        }
        Object[] data = this.getData(row);
        // Assist values are copied only for a non-zero group id with known values, with position i
        // of the list going to assistValIndexes[i].
        if (assgrp != 0 && assVals != null) {
            int[] assistValIndexes = opIndex.getAssistValIndexes();
            for (int i = 0; i < assistValIndexes.length; i++) {
                data[assistValIndexes[i]] = assVals.get(i);
            }
        }
        data[opIndex.getOrgIndex()] = row.get(selector.getOrgIndex());
        QueryParamRpt qpRpt = selector.getReportQuery().getQueryParam();
        LinkedList<Set<Object>> filterAssistValList = qpRpt.getFilterAssistValList();
        //点击或者穿透分录时，辅助项可为空，返回数据需要结果符合，或者为空的合适数据
        if (qpRpt.isHyperClick()) {
            //全空设置且分录无辅助项时，按科目是否包含辅助项决定是否返回
            if (qpRpt.isAllEmptyAssgrp() && (assVals == null || assgrp == 0)) {
                Map<Long, Boolean> acctContainsgrpMap = qpRpt.getAcctContainsgrpMap();
                Boolean isContain = acctContainsgrpMap.get(data[opIndex.getAccountIndex()]);
                if (null != isContain && isContain) {
                    consumer.accept(new Tuple2<>(collector, data));
                }
            } else if (!qpRpt.isAllEmptyAssgrp()) {
                boolean iscollect = true;
                // Filter sets and assist values are matched by position; e.g. filters [{}, {5}]
                // accept values [null, 5] but reject [3, 5] and [null, 6].
                for (int i = 0; i < filterAssistValList.size(); i ++) {
                    if (CollectionUtils.isEmpty(filterAssistValList.get(i))) {
                        //未设置该辅助项过滤值时，分录的该辅助项须为空
                        if (null != assVals && null != assVals.get(i)) {
                            iscollect = false;
                            break;
                        }
                    } else {
                        //设置了该辅助项过滤值时，分录的该辅助项须在过滤值中
                        if (null == assVals || null == assVals.get(i) || !filterAssistValList.get(i).contains(assVals.get(i))) {
                            iscollect = false;
                            break;
                        }
                    }
                }

                if (iscollect) {
                    consumer.accept(new Tuple2<>(collector, data));
                }
                return;
            }
        } else {
            //全空时：有过滤值则返回带辅助项的分录，否则按科目是否包含辅助项决定是否返回
            if (qpRpt.isAllEmptyAssgrp()) {
                // Any non-empty filter set means only rows with assist values are collected; with
                // no filter values, the account rule decides.
                Optional<Set<Object>> valOptional = filterAssistValList.stream().filter(x -> !CollectionUtils.isEmpty(x)).findAny();
                if (valOptional.isPresent()) {
                    if (assgrp != 0 && assVals != null) {
                        consumer.accept(new Tuple2<>(collector, data));
                    }
                } else {
                    Map<Long, Boolean> acctContainsgrpMap = qpRpt.getAcctContainsgrpMap();
                    Boolean isContain = acctContainsgrpMap.get(data[opIndex.getAccountIndex()]);
                    if (null != isContain && isContain) {
                        consumer.accept(new Tuple2<>(collector, data));
                    }
                }
            } else if (assgrp != 0 && assVals != null) {
                // 聚集数据
                consumer.accept(new Tuple2<>(collector, data));
            }
        }
    }
}
