// Stand-in for the host platform: ExcelWriter, written from its callers.
package kd.bos.mvc.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.MainEntityType;

/** Writes an Excel workbook; flush saves it as a temporary file and returns its url. */
public class ExcelWriter {
    protected SXSSFWorkbook wb = new SXSSFWorkbook();

    protected SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        return row != null ? row : sheet.createRow(r);
    }
    protected SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int col, CellStyle style) {
        SXSSFCell cell = row.createCell(col);
        if (style != null) cell.setCellStyle(style);
        return cell;
    }
    public String flush(MainEntityType entityType, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            wb.dispose();
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", out.toByteArray(), 3600);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
