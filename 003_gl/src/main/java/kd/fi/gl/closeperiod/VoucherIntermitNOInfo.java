/*
 * Holds voucher-number break information: a queue of break numbers (breakNos), the lowest and
 * highest serials, and an unmatched-number count that starts at 0 and is set later. The queue is
 * kept by reference, so changes made through getBreakNos are seen by every holder.
 */
package kd.fi.gl.closeperiod;

import java.util.Queue;

/**
 *
 * Description:
 * 断号信息
 */
public class VoucherIntermitNOInfo {
    private Queue<Long> breakNos;
    private long minserial;
    private long maxserial;
    private long unMatchNoCount;

    public VoucherIntermitNOInfo(Queue<Long> breakNos, long minserial, long maxserial) {
        this.breakNos = breakNos;
        this.maxserial = maxserial;
        this.minserial = minserial;
        this.unMatchNoCount = 0;
    }

    public Queue<Long> getBreakNos() {
        return breakNos;
    }

    public long getMinserial() {
        return minserial;
    }

    public long getUnMatchNoCount() {
        return unMatchNoCount;
    }

    public void setUnMatchNoCount(long unMatchNoCount) {
        this.unMatchNoCount = unMatchNoCount;
    }

    public long getMaxserial() {
        return maxserial;
    }

    public void setMinserial(long minserial) {
        this.minserial = minserial;
    }

    public void setMaxserial(long maxserial) {
        this.maxserial = maxserial;
    }


}
