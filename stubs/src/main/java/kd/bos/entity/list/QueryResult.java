// Stand-in for the host platform: QueryResult, written from its callers.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

/** What a list query returned: the rows, their count, totals and number formats. */
public class QueryResult {
    private DynamicObjectCollection collection = new DynamicObjectCollection();
    private int dataCount;
    private List<SummaryResult> summaryResults = new ArrayList<>();
    private NumberFormatProvider numberFormatProvider = new NumberFormatProvider(new ArrayList<>(), collection);
    public DynamicObjectCollection getCollection() { return collection; }
    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
    public int getDataCount() { return dataCount; }
    public void setDataCount(int dataCount) { this.dataCount = dataCount; }
    public List<SummaryResult> getSummaryResults() { return summaryResults; }
    public void setSummaryResults(List<SummaryResult> summaryResults) { this.summaryResults = summaryResults; }
    public NumberFormatProvider getNumberFormatProvider() { return numberFormatProvider; }
    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) { this.numberFormatProvider = numberFormatProvider; }
}
