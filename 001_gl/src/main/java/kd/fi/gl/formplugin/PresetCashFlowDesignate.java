/*
 * Extends the designation holder with the keys a preset summary is grouped by: account id and long
 * number, dc, item type and assgrp id. It also holds the entries the summary covers, both as a
 * plain list and as a Guava Multimap from voucher to entries.
 */
package kd.fi.gl.formplugin;

import java.util.List;

import com.google.common.collect.Multimap;

/**
 * 现金流量预设：按科目、方向、项目类型和辅助项汇总的指定项
 */
public class PresetCashFlowDesignate extends CashFlowDesignate {
    private static final long serialVersionUID = 1L;

    /**
     * This list stays null until it is set and, unlike the inherited id set, it may hold
     * duplicates.
     */
    private List<Long> voucherEntryIds;
    /** 凭证id - 分录id */
    private Multimap<Long, Long> vchIdEntriesIdMap;
    /** 科目主档id */
    private Long acctId;
    private String acctLongNumber;
    private String itemType;
    /**
     * acctId and assgrpId are boxed and may be null, so callers that unbox them must check first.
     */
    private Long assgrpId;
    private String dc;

    public List<Long> getVoucherEntryIds() {
        return voucherEntryIds;
    }

    public void setVoucherEntryIds(List<Long> voucherEntryIds) {
        this.voucherEntryIds = voucherEntryIds;
    }

    public Multimap<Long, Long> getVchIdEntriesIdMap() {
        return vchIdEntriesIdMap;
    }

    public void setVchIdEntriesIdMap(Multimap<Long, Long> vchIdEntriesIdMap) {
        this.vchIdEntriesIdMap = vchIdEntriesIdMap;
    }

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongNumber() {
        return acctLongNumber;
    }

    public void setAcctLongNumber(String acctLongNumber) {
        this.acctLongNumber = acctLongNumber;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }
}
