/*
 * Pairs buyer records (entry type "0") with write-off records of equal amount by sorting both
 * sides and walking two iterators in step, as in a merge. Each call of getBatchRecords starts with
 * the next record from each iterator, stores matched pairs in srcAndTgtEntryMap, and returns the
 * distinct voucher ids of those pairs. doEveryWriteOff then writes off every stored pair through
 * generateWriteOffLog and empties the map. A batch ends once 1000 records have been counted, that
 * is 500 pairs.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AmtEqlWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit{
	
	/**
	 * Maps buyer entry id to write-off entry id for the current batch; filled by getNextRecords
	 * and emptied by doEveryWriteOff.
	 */
	private Map<Long,Long> srcAndTgtEntryMap;
	private Iterator<ReciprocalRecord> buyerIterator;
	private Iterator<ReciprocalRecord> writeOffIterator;

	private static final int COUNT=2; // 每匹配一对记录时计数的增量

	@Override
	protected void beforeWriteOffEvent() {
		// Created anew for each run so no pairs are left over from an earlier run.
		srcAndTgtEntryMap=new HashMap<Long,Long>();
    	List<ReciprocalRecord> lstAllRecords=getAllRecords();
    	List<ReciprocalRecord> buyerRecords=new ArrayList<ReciprocalRecord>();
    	List<ReciprocalRecord> writeOffRecords=new ArrayList<ReciprocalRecord>();
    	for(ReciprocalRecord record : lstAllRecords) {
    		if((BigDecimal.ZERO.compareTo(record.getAmountFor()) ==0 && BigDecimal.ZERO.compareTo(record.getAmountBalFor()) ==0)
    				|| "2".equals(record.getStatus())) {
    			// 跳过金额为0或已抵销完毕的记录
				continue; 
    		}
    		if("0".equals(record.entryType())) {
    			buyerRecords.add(record);
        	}
        	else {
        		writeOffRecords.add(record);
        	}
		}
		// 获取方案对应的排序要素
		
		Boolean verifiDiffType=context.getScheme().isVerifiDiffBusiNo();
		// Buyers are sorted ascending by amount, then by business number unless isVerifiDiffBusiNo
		// is set; the write-off side is sorted in the exact reverse of that order.
		if(verifiDiffType) {
			buyerRecords=buyerRecords.stream().sorted(Comparator.comparing(ReciprocalRecord::getAmount)).collect(Collectors.toList());
			// 核销方按相反顺序排序
			writeOffRecords=writeOffRecords.stream().sorted(Comparator.comparing(ReciprocalRecord::getAmount).reversed()).collect(Collectors.toList());
		}
		else {
			buyerRecords=buyerRecords.stream().sorted(Comparator.comparing(ReciprocalRecord::getAmount).thenComparing(ReciprocalRecord::getBizNum)).collect(Collectors.toList());
			// 核销方按相反顺序排序
			writeOffRecords=writeOffRecords.stream().sorted(Comparator.comparing(ReciprocalRecord::getAmount).thenComparing(ReciprocalRecord::getBizNum).reversed()).collect(Collectors.toList());
		}
		buyerIterator=buyerRecords.iterator();
		writeOffIterator=writeOffRecords.iterator();
    
	}
	
	@Override
	protected List<Long> getBatchRecords(){
		// 获取单据的去重
		Set<Long> vchIds=new HashSet<Long>();
		// A batch starts only when both sides still have a record; otherwise the empty list ends
		// the caller's loop.
		if(buyerIterator.hasNext() && writeOffIterator.hasNext()) {
			int iCount=0;
			ReciprocalRecord buyerRecord=buyerIterator.next();
			ReciprocalRecord writeOffRecord=writeOffIterator.next();
			RecordIteratorResult result=new RecordIteratorResult(buyerRecord,writeOffRecord,iCount,Boolean.TRUE);
			while(result.hasNext()) {
				result=getNextRecords(vchIds,result);
			}
		}
		return new ArrayList<Long>(vchIds);
	}
	
	private RecordIteratorResult getNextRecords(Set<Long> vchIds,RecordIteratorResult result) {
		ReciprocalRecord buyerRecord = result.getBuyerRecord();
		ReciprocalRecord writeOffRecord = result.getWriteOffRecord();
		int iCount=result.getCount();
		// The comparison decides which side moves: 0 pairs the records and advances both sides, a
		// positive result advances the write-off side, and a negative result advances the buyer
		// side.
		Integer compareRst=buyerRecord.compareToByInt(writeOffRecord,context.getScheme());
		Boolean hasNext=Boolean.TRUE;
		if(compareRst == 0) {
			srcAndTgtEntryMap.put(buyerRecord.getId(), writeOffRecord.getId());
			// vchIds is a set, so a voucher with several matched entries appears once.
			vchIds.add(buyerRecord.getVoucherId());
        	vchIds.add(writeOffRecord.getVoucherId());
        	buyerRecord = getNextRecord(buyerIterator);
        	writeOffRecord = getNextRecord(writeOffIterator);
			// Each pair adds 2, so with BATCH_COUNT at 1000 the batch closes after 500 pairs.
			iCount=iCount+COUNT;
			if(iCount >= BATCH_COUNT) {
				hasNext = Boolean.FALSE;
			}
		}
		else if(compareRst > 0) {
			writeOffRecord = getNextRecord(writeOffIterator);
		}
		else if(compareRst < 0) {
			buyerRecord = getNextRecord(buyerIterator);
		}
		return new RecordIteratorResult(buyerRecord,writeOffRecord,iCount,hasNext);
	}
	
	/**
	 * Returns null instead of throwing when the iterator is exhausted.
	 */
	private ReciprocalRecord getNextRecord(Iterator<ReciprocalRecord> iterator) {
		if(iterator.hasNext()) {
			return iterator.next();
		}
		return null;
	}

	@Override
	protected void doEveryWriteOff() {
		// Each pair is looked up again by id in the context, and generateWriteOffLog skips any
		// pair where either side has a zero foreign balance.
		for (Map.Entry<Long,Long> entrySet : srcAndTgtEntryMap.entrySet()) {
			Long buyerEntryId = entrySet.getKey();
			Long writeOffEntryId = entrySet.getValue();
			ReciprocalRecord buyerRecord = getRecordById(buyerEntryId);
			ReciprocalRecord writeOffRecord = getRecordById(writeOffEntryId);
			generateWriteOffLog(buyerRecord,writeOffRecord);
		}
		// Emptied so the next batch does not write these pairs off again.
		srcAndTgtEntryMap.clear();
	}
	
	@Override
	public Boolean isNeedSplit() {
		return Boolean.TRUE;
	}

	@Override
	protected String getQuerySourceType() {
		// -1全查，需要双方都需要，
		return "-1";
	}

	@Override
	protected String getWriteOffSourceType() {
		// 需要双方都需要，
		return "-1";
	}
}
