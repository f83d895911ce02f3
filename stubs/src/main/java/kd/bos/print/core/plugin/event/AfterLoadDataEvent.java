// Stand-in for the host platform: AfterLoadDataEvent, written from its callers.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class AfterLoadDataEvent {
    private final PrtDataSource dataSource;
    private List<DataRowSet> dataRowSets = new ArrayList<>();
    public AfterLoadDataEvent(PrtDataSource dataSource, List<DataRowSet> dataRowSets) { this.dataSource = dataSource; if (dataRowSets != null) this.dataRowSets = dataRowSets; }
    public PrtDataSource getDataSource() { return dataSource; }
    public List<DataRowSet> getDataRowSets() { return dataRowSets; }
    public void setDataRowSets(List<DataRowSet> dataRowSets) { this.dataRowSets = dataRowSets; }
}
