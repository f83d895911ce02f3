/*
 * Pairs records of reversing vouchers with records of the vouchers they reverse, then logs each
 * pair as a write-off. beforeWriteOffEvent loads the effective reversal relations among the
 * vouchers in context and keeps an iterator over them. Each getBatchRecords call advances that
 * iterator, fills againstMap with matched pairs, and returns the voucher ids involved.
 * doEveryWriteOff logs the pairs and empties the map. The iterator and the map are created in
 * beforeWriteOffEvent, so the other two methods rely on it having run first.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证对冲逻辑处理单元: a reversing voucher (gl_reverserelation, effective) offsets the voucher it reverses.
 * Each record of the reversing voucher is paired with a record of the source voucher on the same
 * account, assist group and currency, of the opposite direction and the same open amount.
 */
public class VchAgainstWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit {

    /** reversing voucher id -> source voucher id, for the vouchers whose records are loaded */
    private Iterator<Map.Entry<Long, Long>> relationIterator;
    /**
     * Maps source record to reversing record, in match order.
     */
    private Map<ReciprocalRecord, ReciprocalRecord> againstMap;

    @Override
    protected void beforeWriteOffEvent() {
        againstMap = new LinkedHashMap<>();
        Set<Long> vchIds = context.getVoucherAndEntryMap().keySet();
        Map<Long, Long> relations = new LinkedHashMap<>();
        // With no vouchers loaded the query is skipped and every batch comes back empty.
        if (!vchIds.isEmpty()) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_reverserelation", "srcentity,targentity",
                    new QFilter[] { new QFilter("targentity", "in", new ArrayList<>(vchIds)), new QFilter("iseffective", "=", Boolean.TRUE) },
                    null)) {
                for (Row row : ds) {
                    // A relation is kept only when both vouchers are loaded: the target through
                    // the query filter, the source through this check.
                    if (vchIds.contains(row.getLong("srcentity"))) {
                        // Keyed by reversing voucher, so one with several source rows keeps the
                        // last one read.
                        relations.put(row.getLong("targentity"), row.getLong("srcentity"));
                    }
                }
            }
        }
        relationIterator = relations.entrySet().iterator();
    }

    @Override
    protected List<Long> getBatchRecords() {
        Set<Long> vchIds = new HashSet<>();
        // The limit is checked only between relations, and each relation adds two ids, so a batch
        // can reach BATCH_COUNT + 1.
        while (relationIterator.hasNext() && vchIds.size() < BATCH_COUNT) {
            Map.Entry<Long, Long> relation = relationIterator.next();
            // Fetched once per relation, so removed matches stay gone for the later target
            // records.
            List<ReciprocalRecord> srcRecords = getRecordsByVchId(relation.getValue());
            for (ReciprocalRecord targRecord : getRecordsByVchId(relation.getKey())) {
                if (isSettled(targRecord)) {
                    continue;
                }
                Iterator<ReciprocalRecord> it = srcRecords.iterator();
                while (it.hasNext()) {
                    ReciprocalRecord srcRecord = it.next();
                    // Matches on same base key, opposite entry type and equal absolute open
                    // amount; compareTo ignores scale, so 100.0 and -100.00 match.
                    if (!isSettled(srcRecord) && !againstMap.containsKey(srcRecord)
                            && srcRecord.getBaseKey().equals(targRecord.getBaseKey())
                            && !srcRecord.entryType().equals(targRecord.entryType())
                            && srcRecord.getAmountBalFor().abs().compareTo(targRecord.getAmountBalFor().abs()) == 0) {
                        againstMap.put(srcRecord, targRecord);
                        vchIds.add(relation.getKey());
                        vchIds.add(relation.getValue());
                        // Removal and the againstMap check let each source record pair at most
                        // once; break keeps only the first match.
                        it.remove();
                        break;
                    }
                }
            }
        }
        // Empty only once the iterator runs out without a new pair.
        return new ArrayList<>(vchIds);
    }

    private static boolean isSettled(ReciprocalRecord record) {
        // Settled means status "2" or a zero open original amount.
        return "2".equals(record.getStatus()) || BigDecimal.ZERO.compareTo(record.getAmountBalFor()) == 0;
    }

    @Override
    protected void doEveryWriteOff() {
        for (Map.Entry<ReciprocalRecord, ReciprocalRecord> pair : againstMap.entrySet()) {
            generateWriteOffLog(pair.getKey(), pair.getValue());
        }
        // Cleared so the next batch does not log these pairs again.
        againstMap.clear();
    }

    @Override
    public Boolean isNeedSplit() {
        return Boolean.FALSE;
    }

    @Override
    protected String getQuerySourceType() {
        return SourceType.SRCTYPE_ALL;
    }

    @Override
    protected String getWriteOffSourceType() {
        return SourceType.SRCTYPE_ALL;
    }
}
