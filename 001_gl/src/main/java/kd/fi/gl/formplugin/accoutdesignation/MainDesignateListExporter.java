/*
 * Writes the two-sided export onto a single streaming POI sheet. The constructor lays out a fixed
 * header: row 0 merges columns 0–1 and 2–3 under the debit and credit titles, and row 1 gets one
 * caption per field for each side, debit first. writeLine then takes a flat row whose values
 * follow the same column order. It writes the debit fields from column 0 and continues the credit
 * fields from where debit stopped, and each value's cell style comes from its caption's extend
 * array.
 */
package kd.fi.gl.formplugin.accoutdesignation;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class MainDesignateListExporter extends ExcelWriter {

    private SXSSFSheet sheet;

    private ExportSheetStyle styles;

    /**
     * The caption lists for each side decide, by their sizes, how many values writeLine consumes
     * from each row.
     */
    private List<KeyValue> fieldCaptionsD;

    private List<KeyValue> fieldCaptionsC;

    /**
     * This row counter is used only by write, which pre-increments it before each line.
     */
    private int rowCount = 0;

    public MainDesignateListExporter(String sheetNameD, String sheetNameC,
            List<KeyValue> fieldCaptionsD, List<KeyValue> fieldCaptionsC) {
        sheet = wb.createSheet(sheetNameD);
        styles = new ExportSheetStyle(wb);
        this.fieldCaptionsD = fieldCaptionsD;
        this.fieldCaptionsC = fieldCaptionsC;
        int col = 0;
        this.createTopCellMainDesignate(sheet);
        col = this.createCellMainDesignate(sheet, fieldCaptionsD, col);
        this.createCellMainDesignate(sheet, fieldCaptionsC, col);
    }

    private void createTopCellMainDesignate(SXSSFSheet sheet) {
        String align = "center";
        SXSSFCell cell = this.createCell(wb, this.getRow(sheet, 0), 0, styles.getTitleStyle(align));
        cell.setCellValue(ResManager.loadKDString("借方", "MainDesignateListExporter_0",
                "fi-gl-formplugin", new Object[0]));
        CellRangeAddress cra1 = new CellRangeAddress(0, 0, 0, 1);
        sheet.addMergedRegion(cra1);
        SXSSFCell cell2 =
                this.createCell(wb, this.getRow(sheet, 0), 2, styles.getTitleStyle(align));
        cell2.setCellValue(ResManager.loadKDString("贷方", "MainDesignateListExporter_1",
                "fi-gl-formplugin", new Object[0]));
        CellRangeAddress cra2 = new CellRangeAddress(0, 0, 2, 3);
        sheet.addMergedRegion(cra2);
    }

    /**
     * Returns the next free column so the credit captions follow the debit ones.
     */
    private int createCellMainDesignate(SXSSFSheet sheet, List<KeyValue> fieldCaptions, int col) {
        for (int i = 0; i < fieldCaptions.size(); i++) {
            KeyValue colInfo = fieldCaptions.get(i);
            int colWidth = 0;
            String align = "default";
            Object value = colInfo.value;
            // Captions with extend data hold the title string directly as their value. Captions
            // without it are nested KeyValues whose key is the title, and they keep width 0 and
            // default alignment.
            if (colInfo.extend != null) {
                colWidth = (int) colInfo.extend[1];
                align = (String) colInfo.extend[2];
            } else {
                value = ((KeyValue) value).key;
            }
            SXSSFCell cell = this.createCell(wb, this.getRow(sheet, 1), col,
                    styles.getTitleStyle(align));
            cell.setCellValue((String) value);
            // Width is in 1/256 character units: the larger of colWidth/8 and the caption length
            // (at least 8), doubled and capped at 51200. For example, width 100 with a 4-character
            // caption gives max(12, 8) = 12, so 256*12*2 = 6144.
            sheet.setColumnWidth(col, Math.min(
                    256 * Math.max(colWidth / 8, Math.max(((String) value).length(), 8)) * 2,
                    51200));
            col++;
        }
        return col;
    }

    public void write(List<List<Object>> dataRows) {
        for (List<Object> row : dataRows) {
            this.writeLine(row, ++rowCount, 0);
        }
    }

    /**
     * The column index runs on across both sides, so two debit fields read row items 0–1 and the
     * credit side reads items 2–3.
     */
    public void writeLine(List<Object> row, int r, int col) {
        col = this.wtiyrLineTowEntry(sheet, this.fieldCaptionsD, row, r, col);
        this.wtiyrLineTowEntry(sheet, this.fieldCaptionsC, row, r, col);
    }

    /**
     * Writes fieldCaptions.size() cells starting at col, reading the matching items of row, and
     * returns the column after the last one.
     */
    private int wtiyrLineTowEntry(SXSSFSheet sheet, List<KeyValue> fieldCaptions, List<Object> row,
            int r, int col) {
        for (int i = 0; i < fieldCaptions.size(); i++) {
            Object value = row.get(col);
            // A blank value advances the column without creating a cell, so that sheet position
            // stays empty.
            if (StringUtils.isBlank(value)) {
                col++;
                continue;
            }
            Object[] colExtend = fieldCaptions.get(i).extend;
            String align = "default";
            if (colExtend != null) {
                align = (String) colExtend[2];
                // Kind 2 is numeric. A NumberPrecision or map is converted to JSON and its result
                // entry is read (0 if absent), and that map is passed on for the decimal style.
                // Any other value is parsed directly and its style is built with a null map.
                if (colExtend[0].equals(2)) {
                    Date datetime = null;
                    JSONObject dataMap = null;
                    BigDecimal decimal = null;
                    if (value instanceof NumberPrecision || value instanceof Map) {
                        dataMap = (JSONObject) JSONObject.toJSON(value);
                        decimal = new BigDecimal(
                                dataMap.getOrDefault("result", 0).toString());
                    } else {
                        if (StringUtils.isNotBlank(value)) {
                            decimal = new BigDecimal(value.toString());
                        } else {
                            continue;
                        }
                    }
                    // 解决小数点带来的精度丢失的问题
                    if (this.isBigDecimal(decimal.toPlainString())) {
                        this.createCell(wb, this.getRow(sheet, r), col++, styles.getTextStyle(align))
                                .setCellValue(decimal.toPlainString());
                    } else {
                        this.createCell(wb, this.getRow(sheet, r), col++,
                                styles.getDecimalStyle(wb, dataMap, align))
                                .setCellValue(decimal.doubleValue());
                    }
                } else if (colExtend[0].equals(3)) {
                    try {
                        Date datetime = null;
                        if (value instanceof Long) {
                            datetime = new Date((long) value);
                        } else {
                            datetime = new SimpleDateFormat("yyyy-MM-dd H:m:s")
                                    .parse(value.toString());
                        }
                        this.createCell(wb, this.getRow(sheet, r), col++,
                                styles.getDatetimeStyle(align)).setCellValue(datetime);
                    } catch (ParseException e) {
                        this.createCell(wb, this.getRow(sheet, r), col++,
                                styles.getDateStyle(align)).setCellValue(value.toString());
                    }
                } else {
                    this.createCell(wb, this.getRow(sheet, r), col++, styles.getTextStyle(align))
                            .setCellValue(value instanceof BigDecimal
                                    ? ((BigDecimal) value).toPlainString()
                                    : value == null ? "" : value.toString());
                }
            } else {
                this.createCell(wb, this.getRow(sheet, r), col++, styles.getTextStyle(align))
                        .setCellValue(value instanceof BigDecimal
                                ? ((BigDecimal) value).toPlainString()
                                : value == null ? "" : value.toString());
            }
        }
        return col;
    }

    /**
     * Decides by the length of the text before the decimal point, sign included. For example,
     * "123456789012345.50" has 15 characters there and returns true, while "12345.6" returns
     * false. Text without a point is measured whole.
     */
    private boolean isBigDecimal(String decimalStr) {
        StringBuilder sb = new StringBuilder(decimalStr);
        int i = sb.indexOf(".");
        int j = sb.length() - 1;
        if (i >= 0) {
            while (j > i) {
                if (sb.charAt(j) != '0') {
                    sb.setLength(j + 1);
                    break;
                }
                j--;
            }
            decimalStr = sb.substring(0, i);
        }
        return decimalStr.length() >= 15;
    }

}
