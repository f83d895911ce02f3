// Stand-in for the host platform: ListExporter, written from its callers.
package kd.bos.mvc.export;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.entity.datamodel.KeyValue;

/** Exports list rows under a row of captions. */
public class ListExporter extends ExcelWriter {
    private final SXSSFSheet sheet;
    private final ExportSheetStyle styles;
    public ListExporter(String sheetName, List<KeyValue> captions) {
        sheet = wb.createSheet(sheetName);
        styles = new ExportSheetStyle(wb);
        for (int i = 0; i < captions.size(); i++) {
            Object v = captions.get(i).value;
            createCell(wb, getRow(sheet, 0), i, styles.getTitleStyle("center")).setCellValue(String.valueOf(v instanceof KeyValue ? ((KeyValue) v).key : v));
        }
    }
    /** Writes a row of values as line r (line 0 holds the captions). */
    public void writeLine(List<Object> values, int r) {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            SXSSFCell cell = createCell(wb, getRow(sheet, r), i, v instanceof Date ? styles.getDateStyle("left") : styles.getTextStyle(v instanceof Number ? "right" : "left"));
            if (v instanceof BigDecimal || v instanceof Number) cell.setCellValue(((Number) v).doubleValue());
            else if (v instanceof Date) cell.setCellValue((Date) v);
            else cell.setCellValue(v == null ? "" : String.valueOf(v));
        }
    }
}
