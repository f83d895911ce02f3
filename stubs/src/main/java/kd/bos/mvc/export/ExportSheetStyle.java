// Stand-in for the host platform: ExportSheetStyle, written from its callers.
package kd.bos.mvc.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** The cell styles of an exported sheet, by alignment ("left", "center", "right"). */
public class ExportSheetStyle {
    private final SXSSFWorkbook wb;
    public ExportSheetStyle(SXSSFWorkbook wb) { this.wb = wb; }
    private CellStyle style(String align, String format, boolean bold) {
        CellStyle s = wb.createCellStyle();
        s.setAlignment("center".equals(align) ? HorizontalAlignment.CENTER : "right".equals(align) ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
        if (format != null) s.setDataFormat(wb.createDataFormat().getFormat(format));
        if (bold) { org.apache.poi.ss.usermodel.Font f = wb.createFont(); f.setBold(true); s.setFont(f); }
        return s;
    }
    public CellStyle getTitleStyle(String align) { return style(align, null, true); }
    public CellStyle getTextStyle(String align) { return style(align, null, false); }
    /** A number style with the precision the value's data gives ("precision", default 2). */
    public CellStyle getDecimalStyle(org.apache.poi.xssf.streaming.SXSSFWorkbook wb, java.util.Map<String, Object> data, String align) {
        Object p = data == null ? null : data.get("precision");
        int precision = p == null ? 2 : Integer.parseInt(p.toString());
        return style(align, precision == 0 ? "#,##0" : "#,##0." + new String(new char[precision]).replace('\0', '0'), false);
    }
    public CellStyle getDateStyle(String align) { return style(align, "yyyy-mm-dd", false); }
    public CellStyle getDatetimeStyle(String align) { return style(align, "yyyy-mm-dd hh:mm:ss", false); }
}
