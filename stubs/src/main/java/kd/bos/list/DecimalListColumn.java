// Stand-in for the host platform: DecimalListColumn, written from its callers.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private int summary;
    public void setSummary(int summary) { this.summary = summary; }
    public int getSummary() { return summary; }
}
