/*
 * Records, for amount-unequal write-off, which entries pair with which without changing entry
 * data, then turns those pairs into write-off logs. beforeWriteOffEvent splits the eligible
 * records by entry type into two id-keyed maps. getBatchRecords pairs the two sides group by group
 * and returns the voucher ids involved. doEveryWriteOff logs each pair, drops zero-balance records
 * from both maps and clears the pairs. Because the maps are shared fields, beforeWriteOffEvent
 * must run first, and each batch only sees the records that earlier batches left.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按金额不等核销时走此处流程：不改变参与的分录数据，只是记录核销对应关系。
 */
public class AmtNoEqlWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit {

    /**
     * 源分录和目标分录对应关系<源分录，目标分录集合>
     */
    private Map<Long, Set<Long>> srcAndTgtEntryMap;
    /**
     * 买方记录
     */
    private Map<Long, ReciprocalRecord> buyerRecords;
    /**
     * 卖方记录
     */
    private Map<Long, ReciprocalRecord> writeOffRecords;

    /**
     * Snapshot of getAllRecords() taken in beforeWriteOffEvent; the two maps are filled from it in
     * list order.
     */
    private List<ReciprocalRecord> lstAllRecords;

    @Override
    public Boolean reLoadRecords() {
        return Boolean.FALSE;
    }

    @Override
    protected void beforeWriteOffEvent() {
        srcAndTgtEntryMap = new LinkedHashMap<>(1024);
        lstAllRecords = getAllRecords();

        // Linked maps keep the list order, and that order decides which entries are paired first
        // in getBatchRecords.
        buyerRecords = new LinkedHashMap<>(lstAllRecords.size());
        writeOffRecords = new LinkedHashMap<>(lstAllRecords.size());
        for (int i = 0; i < lstAllRecords.size(); i++) {
            ReciprocalRecord record = lstAllRecords.get(i);

            // 原币余额、原币金额都为0的不能参与核销
            // 废弃数据也不能参与核销
            if ((BigDecimal.ZERO.compareTo(record.getAmountFor()) != 0 || BigDecimal.ZERO.compareTo(record.getAmountBalFor()) != 0)
                    && !record.getStatus().equals("2")) {

                // Only entry type "0" goes to buyerRecords; any other value goes to
                // writeOffRecords.
                if (record.entryType().equals("0")) {
                    buyerRecords.put(record.getId(), record);
                } else {
                    writeOffRecords.put(record.getId(), record);
                }
            }
        }
    }

    @Override
    protected List<Long> getBatchRecords() {
        // 每次核销会加入与之核销了的凭证id
        Set<Long> vchIds = new HashSet<>();

        // 个数不为0才需要找出核销对应关系
        if (buyerRecords.size() != 0 && this.writeOffRecords.size() != 0) {
            // 首先遍历卖方的记录按规则找到核销的key来分组
            Map<String, List<ReciprocalRecord>> writeOffRecordMap = new HashMap<>();
            for (Map.Entry<Long, ReciprocalRecord> entry : this.writeOffRecords.entrySet()) {
                ReciprocalRecord writeOffRecord = entry.getValue();
                // Both sides use the same groupByKey(context, false) call, so only records with
                // equal keys can ever be paired.
                String key = writeOffRecord.groupByKey(context, false);
                List<ReciprocalRecord> lstRecords = writeOffRecordMap.get(key);
                if (lstRecords == null) {
                    lstRecords = new LinkedList<>();
                    writeOffRecordMap.put(key, lstRecords);
                }
                lstRecords.add(writeOffRecord);
            }

            // 然后遍历买方的记录根据key找到可用来核销的流水,一个买方流水可以核销多个卖方流水
            // 累计金额未超过买方余额的卖方流水从分组中移除；超出部分记为同组剩余金额，供下一个买方流水继续使用
            ReciprocalScheme scheme = context.getScheme();
            // 已记录的核销对应关系个数
            int iCount = 0;
            // Holds the excess left when a record overshoots one entry's balance, keyed by group;
            // it is local to this call, so it never carries into the next batch.
            Map<String, BigDecimal> remainAmountMap = new HashMap<>(16);
            breakHere:
            for (Map.Entry<Long, ReciprocalRecord> entry : buyerRecords.entrySet()) {
                ReciprocalRecord buyerRecord = entry.getValue();
                final String groupKey = buyerRecord.groupByKey(context, false);
                final List<ReciprocalRecord> lstWriteOffRecords = writeOffRecordMap.get(groupKey);

                if (lstWriteOffRecords != null && lstWriteOffRecords.size() > 0) {

                    // This local list shadows the field of the same name and only buffers the
                    // reordering.
                    List<ReciprocalRecord> writeOffRecords = new ArrayList<>(lstWriteOffRecords.size());
                    // 与买方同方向的单据排在前面优先核销
                    if (scheme.isReverOrderSameDire()) {
                        // A stable split puts same-direction records first and the rest after,
                        // each keeping its order; the group list is rewritten in place, so later
                        // entries in the group see the new order too.
                        List<ReciprocalRecord> diffDcList = new ArrayList<>(lstWriteOffRecords.size());

                        for (ReciprocalRecord reciprocalRecord : lstWriteOffRecords) {
                            if (buyerRecord.getEntryDc().equals(reciprocalRecord.getEntryDc())) {
                                writeOffRecords.add(reciprocalRecord);
                            } else {
                                diffDcList.add(reciprocalRecord);
                            }
                        }
                        writeOffRecords.addAll(diffDcList);
                        lstWriteOffRecords.clear();
                        lstWriteOffRecords.addAll(writeOffRecords);
                    }

                    Iterator<ReciprocalRecord> iterator = lstWriteOffRecords.iterator();
                    // The entry's balance is used as it is, while each counterpart adds its
                    // absolute balance.
                    BigDecimal amountBalFor = buyerRecord.getAmountBalFor();
                    BigDecimal writeOffSum = BigDecimal.ZERO;
                    while (iterator.hasNext()) {
                        ReciprocalRecord writeOffRecord = iterator.next();

                        // Records that fail compareTo are skipped and stay in the group for other
                        // entries.
                        if (buyerRecord.compareTo(writeOffRecord, false, scheme)) {

                            // 记录对应关系,根据对应关系来生成日志
                            srcAndTgtEntryMap.computeIfAbsent(buyerRecord.getId(), k -> new LinkedHashSet<>()).add(writeOffRecord.getId());
                            // 记录涉及的凭证id,供后续查询核销后的值
                            vchIds.add(buyerRecord.getVoucherId());
                            vchIds.add(writeOffRecord.getVoucherId());

                            BigDecimal writeOffAmountBalFor = writeOffRecord.getAmountBalFor();

                            // 同组存在上次剩余的核销金额时优先使用
                            if (remainAmountMap.containsKey(groupKey)) {
                                // A stored excess replaces this record's own balance in the sum
                                // and is removed so it is used once. Example: with a balance of
                                // 100 and records of 60 and 70, the sums are 60 then 130; the 60
                                // record is removed, 30 is stored, and the 70 record stays for the
                                // next entry in the group, which starts from 30.
                                writeOffSum = writeOffSum.add(remainAmountMap.remove(groupKey));
                            } else {
                                writeOffSum = writeOffSum.add(writeOffAmountBalFor.abs());
                            }
                            // 限制单批记录的对应关系个数
                            if (++iCount >= 1000) {
                                // Leaves both loops once 1000 pairs are recorded; this last pair
                                // stays mapped, but its record is neither removed nor given a
                                // stored excess.
                                break breakHere;
                            }
                            if (writeOffSum.compareTo(amountBalFor) <= 0) {
                                // A fully absorbed record leaves the group so no later entry pairs
                                // with it.
                                iterator.remove();
                            } else {
                                remainAmountMap.put(groupKey, writeOffSum.subtract(amountBalFor));
                                // Stops this entry; the overshooting record stays in the group for
                                // the next entry.
                                break;
                            }
                        }
                    }
                }
            }

            return new ArrayList<>(vchIds);
        }
        // Empty when either side has no records.
        return new ArrayList<>(vchIds);
    }

    @Override
    protected void doEveryWriteOff() {

        // 根据核销对应关系来生成核销日志数据
        for (Map.Entry<Long, Set<Long>> entrySet : srcAndTgtEntryMap.entrySet()) {
            Long buyerEntryId = entrySet.getKey();

            for (Long writeOffEntryId : entrySet.getValue()) {
                // Both records are looked up by id for each pair, and one log is generated per
                // pair.
                ReciprocalRecord buyerRecord = getRecordById(buyerEntryId);
                ReciprocalRecord writeOffRecord = getRecordById(writeOffEntryId);
                generateWriteOffLog(buyerRecord, writeOffRecord);
            }
        }

        // 余额为0的数据从记录中删除,避免再次使用
        context.getBalZeroRecords().forEach(balZeroRecord -> {
            // Removing zero-balance ids from both maps keeps them out of the next getBatchRecords
            // call.
            buyerRecords.remove(balZeroRecord.getId());
            writeOffRecords.remove(balZeroRecord.getId());
        });

        // Cleared so the next batch logs only its own pairs.
        srcAndTgtEntryMap.clear();
    }

    @Override
    public Boolean isNeedSplit() {
        return Boolean.TRUE;
    }

    @Override
    protected String getQuerySourceType() {
        return "0";
    }

    @Override
    protected String getWriteOffSourceType() {
        return "-1";
    }
}
