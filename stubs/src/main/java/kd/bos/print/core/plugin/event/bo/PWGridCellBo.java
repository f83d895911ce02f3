// Stand-in for the host platform: PWGridCellBo, written from its callers.
package kd.bos.print.core.plugin.event.bo;

/** A cell of a column a print plug-in inserts: a text, or a field of a data source. */
public class PWGridCellBo {
    private String text, dataSource, field;
    public void setCellValue(String text) { this.text = text; }
    public void setCellValue(String dataSource, String field) { this.dataSource = dataSource; this.field = field; }
}
