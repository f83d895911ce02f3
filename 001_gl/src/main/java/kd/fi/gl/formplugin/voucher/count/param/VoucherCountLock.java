/*
 * Holds the single distributed lock key shared by the voucher count fix service and the count
 * task.
 */
package kd.fi.gl.formplugin.voucher.count.param;

public enum VoucherCountLock {
   LockKey("vouchercount");

    private String value;

    VoucherCountLock(String value){
        this.value=value;
    }

    public String getValue(){
        return value;
    }
}
