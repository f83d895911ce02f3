/*
 * Builds a subledger balance selector whose output function is an AuxSubLedgerBalFunction that
 * shares this selector and the caller's assistValueMap, installed through setOutPutFunction after
 * the superclass constructor has run.
 */
package kd.fi.gl.report.auxi;

import java.util.List;
import java.util.Map;

import kd.fi.gl.report.subledger.SubLedgerBalSelector;
import kd.fi.gl.report.subledger.SubLedgerReportQuery;

public class AuxSubLedgerBalSelector extends SubLedgerBalSelector {

    public AuxSubLedgerBalSelector(SubLedgerReportQuery reportQuery, Map<Long, List<Object>> assistValueMap) {
        super(reportQuery);
        initFunction(assistValueMap);
    }

    private void initFunction(Map<Long, List<Object>> assistValueMap) {
        AuxSubLedgerBalFunction function = new AuxSubLedgerBalFunction(this, assistValueMap);
        super.setOutPutFunction(function);
    }
}
