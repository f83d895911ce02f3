// Stand-in for the host platform: ReportRowSet, written from its callers.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Rows of a report's result read one by one: next, then getObject by field. */
public class ReportRowSet {
    private final List<DynamicObject> rows;
    private int index = -1;
    public ReportRowSet(List<DynamicObject> rows) { this.rows = rows; }
    public boolean next() { return ++index < rows.size(); }
    public Object getObject(String field) { return rows.get(index).get(field); }
}
