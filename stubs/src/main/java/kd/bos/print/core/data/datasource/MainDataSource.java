// Stand-in for the host platform: MainDataSource, written from its callers.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

/** The main data source of a bill's print: its entries are child sources. */
public class MainDataSource extends PrtDataSource {
    private final List<PrtDataSource> childrenDs = new ArrayList<>();
    public List<PrtDataSource> getChildrenDs() { return childrenDs; }
}
