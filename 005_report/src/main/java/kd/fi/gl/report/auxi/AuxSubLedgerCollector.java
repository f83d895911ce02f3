/*
 * Extends subledger collection by also gathering, for each assist column, the distinct non-null
 * values seen in every row passed to collect or collectBeginData. getAssistValues returns one set
 * per column, in the order of the output index's assist columns.
 */
package kd.fi.gl.report.auxi;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.subledger.SubLedgerCollector;

public class AuxSubLedgerCollector extends SubLedgerCollector{

    private List<Set<Object>> assistValues;
    private AuxSubLedgerOutPutIndex opIndex;

    public static int getConstantLimitDataBalance(){
        // Reads the system property fi.gl.report.auxsubledger.balancelimit, defaulting to 50000; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(System.getProperty("fi.gl.report.auxsubledger.balancelimit",Integer.toString(50000)));
    }

    public AuxSubLedgerCollector(IReportQuery reportQuery) {
        super(reportQuery);
        opIndex = (AuxSubLedgerOutPutIndex)reportQuery.getOutPutIndex();
        // opIndex must be set first, since the number of sets follows its assist column count.
        initAssistValues();
    }

    private void initAssistValues(){
        this.assistValues = new LinkedList<>();
        int[] assistValIndexes = opIndex.getAssistValIndexes();
        for(int i = 0; i< assistValIndexes.length; i++){
            assistValues.add(new HashSet<>(32));
        }
    }

    @Override
    public void collect(Object[] data) {
        super.collect(data);
        collectAssistValue(data);
    }

    @Override
    public void collectBeginData(Object[] data) {
        super.collectBeginData(data);
        collectAssistValue(data);
    }


    private void collectAssistValue(Object[] data) {
        int[] assistValIndexes = opIndex.getAssistValIndexes();
        for(int i = 0; i< assistValIndexes.length; i++){
            Set<Object> assistValSet = assistValues.get(i);
            // Null cells are skipped, so a column that never has a value keeps an empty set.
            if(Objects.nonNull(data[assistValIndexes[i]])){
                assistValSet.add(data[assistValIndexes[i]]);
            }
        }
    }


    public List<Set<Object>> getAssistValues() {
        return assistValues;
    }
}
