// Stand-in for the host platform: PresetCashFlowItemParam, written from its callers.
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

/** One look-up of a preset cash flow item: the account, its assist group, the item type (1 main, 3 supplementary) and direction. */
public class PresetCashFlowItemParam {
    private long acctId;
    private String acctLongnumber;
    private String itemType;
    private String dc;
    private long assgrp;

    public long getAcctId() { return acctId; }
    public void setAcctId(long acctId) { this.acctId = acctId; }
    public String getAcctLongnumber() { return acctLongnumber; }
    public void setAcctLongnumber(String acctLongnumber) { this.acctLongnumber = acctLongnumber; }
    public String getItemType() { return itemType; }
    public void setItemType(String itemType) { this.itemType = itemType; }
    public String getDc() { return dc; }
    public void setDc(String dc) { this.dc = dc; }
    public long getAssgrp() { return assgrp; }
    public void setAssgrp(long assgrp) { this.assgrp = assgrp; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        return acctId == p.acctId && assgrp == p.assgrp && Objects.equals(acctLongnumber, p.acctLongnumber)
                && Objects.equals(itemType, p.itemType) && Objects.equals(dc, p.dc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctId, acctLongnumber, itemType, dc, assgrp);
    }
}
