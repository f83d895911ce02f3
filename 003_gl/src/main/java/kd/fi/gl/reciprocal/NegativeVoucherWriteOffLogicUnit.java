/*
 * Pairs records one to one for negative write-off and logs each pair. getBatchRecords sorts the
 * unprocessed records by date and splits them on entryType. It then buckets the write-off side by
 * groupByKey, and for each buyer-side record it takes the first record in its bucket that
 * compareTo accepts. Pairs are stored in againstMap, and their voucher ids are returned.
 * doEveryWriteOff writes one log per stored pair and empties the map, so beforeWriteOffEvent has
 * to create the map before a batch is built.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 负数对冲逻辑处理单元
 *
 */
public class NegativeVoucherWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit {

    /**
     * Keyed by the entryType "0" record, and each key holds exactly one partner. getBatchRecords
     * fills it and doEveryWriteOff drains it.
     */
    private Map<ReciprocalRecord, ReciprocalRecord> againstMap;

    @Override
    protected void beforeWriteOffEvent() {
        againstMap = new HashMap<>();
    }

    @Override
    public Boolean reLoadRecords() {
        return Boolean.FALSE;
    }

    /**
     * Returns up to roughly 1000 voucher ids. The limit is checked only after a buyer is handled,
     * and one pair adds at most two ids, so a set of 999 can grow to 1001 before the loop stops.
     */
    @Override
    protected List<Long> getBatchRecords() {
        List<ReciprocalRecord> lstAllRecords = getAllRecords();
        ReciprocalScheme scheme = context.getScheme();
        // The sort direction decides which write-off record a buyer meets first, and so which pair
        // wins when several records match.
        if (scheme.isReverOrderSameDire()) {
            //倒序
            lstAllRecords.sort(new ReciprocalComparator("date", -1));
        } else {
            //按发生日期正序
            lstAllRecords.sort(new ReciprocalComparator("date", 1));
        }

        List<ReciprocalRecord> buyerRecords = new ArrayList<>();
        List<ReciprocalRecord> writeOffRecords = new ArrayList<>();
        Iterator<ReciprocalRecord> allRecordIterator = lstAllRecords.iterator();
        addRecordToList(allRecordIterator, buyerRecords, writeOffRecords);

        Set<Long> vchIds = new HashSet<>();
        // With no records on one side nothing can be paired, so an empty list is returned.
        if (buyerRecords.isEmpty() || writeOffRecords.isEmpty()) {
            return new ArrayList<>(vchIds);
        }

        // Grouping up front keeps each buyer's search to records sharing its key instead of
        // scanning every write-off record.
        Map<String, List<ReciprocalRecord>> writeOffRecordMap = buildWriteRecordOffMap(writeOffRecords);

        for (ReciprocalRecord buyerRecord : buyerRecords) {

            // Uses the same key function and flag as buildWriteRecordOffMap, so only records of
            // one group are ever compared.
            String key = buyerRecord.groupByKey(context, false);

            List<ReciprocalRecord> lstWriteOffRecords = writeOffRecordMap.get(key);
            if (lstWriteOffRecords == null || lstWriteOffRecords.isEmpty()) {
                continue;
            }

            //跳过0金额的记录
            if (BigDecimal.ZERO.compareTo(buyerRecord.getAmountFor()) == 0 && BigDecimal.ZERO.compareTo(buyerRecord.getAmountBalFor()) == 0) {
                continue;
            }

            // Only the first accepted write-off is taken. Removing it from the bucket stops it
            // from pairing with a later buyer.
            Iterator<ReciprocalRecord> iterator = lstWriteOffRecords.iterator();
            while (iterator.hasNext()) {
                ReciprocalRecord writeOffRecord = iterator.next();

                //跳过0金额的记录
                if (BigDecimal.ZERO.compareTo(writeOffRecord.getAmountFor()) == 0 && BigDecimal.ZERO.compareTo(writeOffRecord.getAmountBalFor()) == 0) {
                    continue;
                }

                boolean compareTo = buyerRecord.compareTo(writeOffRecord, Boolean.FALSE, scheme);
                if (compareTo) {
                    againstMap.put(buyerRecord, writeOffRecord);
                    vchIds.add(buyerRecord.getVoucherId());
                    vchIds.add(writeOffRecord.getVoucherId());
                    iterator.remove();
                    break;
                }
            }

            if (vchIds.size() >= 1000) {
                break;
            }
        }
        return new ArrayList<>(vchIds);
    }

    private Map<String, List<ReciprocalRecord>> buildWriteRecordOffMap(List<ReciprocalRecord> writeOffRecords) {
        Map<String, List<ReciprocalRecord>> writeOffRecordMap = new HashMap<>();
        for (ReciprocalRecord writeOffRecord : writeOffRecords) {
            String key = writeOffRecord.groupByKey(context, false);
            List<ReciprocalRecord> lstRecords = writeOffRecordMap.get(key);
            if (lstRecords == null) {
                lstRecords = new ArrayList<>();
                writeOffRecordMap.put(key, lstRecords);
            }
            lstRecords.add(writeOffRecord);
        }
        return writeOffRecordMap;
    }

    /**
     * Records with status "2" are left out. Any entryType other than "0", including null, goes to
     * the write-off side.
     */
    private void addRecordToList(Iterator<ReciprocalRecord> iterator, List<ReciprocalRecord> buyerRecords, List<ReciprocalRecord> writeOffRecords) {
        while (iterator.hasNext()) {
            ReciprocalRecord record = iterator.next();
            if ("2".equals(record.getStatus())) {
                //跳过已经对冲的
                continue;
            }
            if ("0".equals(record.entryType())) {
                buyerRecords.add(record);
            } else {
                writeOffRecords.add(record);
            }
        }
    }

    @Override
    protected void doEveryWriteOff() {
        // HashMap iteration does not follow insertion order, so logs are not written in pairing
        // order.
        for (Map.Entry<ReciprocalRecord, ReciprocalRecord> entrySet : againstMap.entrySet()) {
            ReciprocalRecord buyerRecord = entrySet.getKey();
            ReciprocalRecord writeOffRecord = entrySet.getValue();
            generateWriteOffLog(buyerRecord, writeOffRecord);
        }
        // Clearing lets the same map collect the next batch's pairs.
        againstMap.clear();
    }

    @Override
    public Boolean isNeedSplit() {
        return Boolean.FALSE;
    }

    /**
     * Queries and write-offs both use source type "1".
     */
    @Override
    protected String getQuerySourceType() {
        return "1";
    }

    @Override
    protected String getWriteOffSourceType() {
        return "1";
    }
}
