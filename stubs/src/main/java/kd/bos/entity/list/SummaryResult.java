// Stand-in for the host platform: SummaryResult, written from its callers.
package kd.bos.entity.list;

import java.math.BigDecimal;

/** The total of a list column. */
public class SummaryResult {
    private final String fieldKey;
    private BigDecimal result;
    private final int summaryType;
    public SummaryResult(String fieldKey, BigDecimal result, int summaryType) { this.fieldKey = fieldKey; this.result = result == null ? BigDecimal.ZERO : result; this.summaryType = summaryType; }
    public String getFieldKey() { return fieldKey; }
    public BigDecimal getResult() { return result; }
    public int getSummaryType() { return summaryType; }
    public void addResult(BigDecimal value) { if (value != null) result = result.add(value); }
}
