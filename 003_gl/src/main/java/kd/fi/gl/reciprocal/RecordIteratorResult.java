/*
 * Carries one step of a record walk: a buyer record, the record it is paired with for write-off, a
 * count and a flag saying whether more pairs follow. All values are fixed at construction.
 */
package kd.fi.gl.reciprocal;

public class RecordIteratorResult {
    private ReciprocalRecord buyerRecord;
    private ReciprocalRecord writeOffRecord;
    private Boolean hasNext;
    private int count;

    public RecordIteratorResult(ReciprocalRecord record, ReciprocalRecord oppRecord, int recordCount, Boolean isHasNext) {
        this.buyerRecord = record;
        this.writeOffRecord = oppRecord;
        this.hasNext = isHasNext;
        this.count = recordCount;
    }

    public int getCount() {
        return count;
    }

    public ReciprocalRecord getBuyerRecord() {
        return buyerRecord;
    }


    public ReciprocalRecord getWriteOffRecord() {
        return writeOffRecord;
    }


    /**
     * A result missing either record always reports no next pair. Otherwise the stored flag is
     * returned as given.
     */
    public Boolean hasNext() {
        if (null == buyerRecord || null == writeOffRecord) {
            return false;
        } else {
            return hasNext;
        }

    }

}
