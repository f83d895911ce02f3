// Stand-in for the host platform: ReportColumnGroup, written from its callers.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A group of report columns under one caption. */
public class ReportColumnGroup extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private final List<AbstractReportColumn> children = new ArrayList<>();
    public List<AbstractReportColumn> getChildren() { return children; }
}
