// Stand-in for the host platform: PresetCashFlowDataRow, written from its callers.
package kd.bos.ext.fi.ai.presetcf;

import java.util.HashMap;
import java.util.Map;

/** A preset row: cash flow item type and long number for an account long number, direction and assist values. */
public class PresetCashFlowDataRow {
    private final String cfType;
    private final String cfLongNumber;
    private final String acctLongNumber;
    private final String dc;
    private final Map<String, Object> assgrp = new HashMap<>();

    public PresetCashFlowDataRow(String cfType, String cfLongNumber, String acctLongNumber, String dc) {
        this.cfType = cfType;
        this.cfLongNumber = cfLongNumber;
        this.acctLongNumber = acctLongNumber;
        this.dc = dc;
    }

    public String getCfType() { return cfType; }
    public String getCfLongNumber() { return cfLongNumber; }
    public String getAcctLongNumber() { return acctLongNumber; }
    public String getDc() { return dc; }
    public Map<String, Object> getAssgrp() { return assgrp; }
}
