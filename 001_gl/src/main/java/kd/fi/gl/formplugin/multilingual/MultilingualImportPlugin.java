/*
 * Batch import plugin that exports and imports multilingual names as an xlsx sheet. exportData
 * writes a header row from getOutputData, then one row per data-map entry: the key's cells first,
 * then a name cell and a full-name cell for each locale in the bean's list. importData scans the
 * first sheet's first row for the id column, the number column and per-locale column pairs. It
 * then builds one info object per data row and locale through setInfo and hands the whole list to
 * insertInfoToDB in a single call. Subclasses decide which headers mark the id and number columns,
 * and how infos are stored.
 */
package kd.fi.gl.formplugin.multilingual;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 多语引入：导出多语文件（表头后每种语言一对名称、全称列，列名为“名称&amp;语言”），
 * 再按文件的表头找到id列、编码列和各语言列，逐行交给子类组装并写库。
 */
public abstract class MultilingualImportPlugin extends BatchImportPlugin {
    private static final String LOCALE_SEPARATOR = "&";

    /**
     * 导出的数据，子类按类型查出；这里为空
     */
    public MultilingualResultBean getOutputData(String filter) {
        // Returns an empty bean, so without an override the export is a sheet with an empty header
        // row and no data.
        return new MultilingualResultBean();
    }

    public Workbook exportData(String filter) {
        MultilingualResultBean bean = getOutputData(filter);
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        Row head = sheet.createRow(0);
        List<String> heads = bean.getHeadNameList();
        for (int i = 0; i < heads.size(); i++) {
            head.createCell(i).setCellValue(heads.get(i));
        }
        // Data rows start at index 1, below the header.
        int r = 1;
        for (Map.Entry<List<String>, Map<String, List<String>>> entry : bean.getDataMap().entrySet()) {
            Row row = sheet.createRow(r++);
            int c = 0;
            for (String v : entry.getKey()) {
                row.createCell(c++).setCellValue(v);
            }
            // Each locale takes exactly two cells in the bean's locale order, so every row has the
            // same layout; a locale with no names for a row writes null into both cells.
            for (String locale : bean.getLocaleList()) {
                List<String> names = entry.getValue().get(locale);
                // The names list is read as [name, full name] and must hold at least two elements.
                row.createCell(c++).setCellValue(names == null ? null : names.get(0));
                row.createCell(c++).setCellValue(names == null ? null : names.get(1));
            }
        }
        return wb;
    }

    /**
     * @return 引入的行数
     */
    public int importData(InputStream in) throws IOException {
        // try-with-resources closes the workbook once reading ends, on success or on an exception.
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // The first physical row of the first sheet is the header.
            Row head = sheet.getRow(sheet.getFirstRowNum());
            int idIndex = -1;
            int numIndex = -1;
            Map<String, int[]> locales = new LinkedHashMap<>();
            for (Cell cell : head) {
                String value = getCell(cell);
                int col = cell.getColumnIndex();
                // The checks run in order: id, then number, then locale; a header that matches an
                // earlier check is never treated as a locale.
                if (isFiledIndex(value)) {
                    idIndex = col;
                } else if (isFiledNumIndex(value)) {
                    numIndex = col;
                } else if (value.contains(LOCALE_SEPARATOR)) {
                    // The locale is the text after the last separator, so a header "name&zh_CN"
                    // gives zh_CN.
                    int[] cols = locales.computeIfAbsent(value.substring(value.lastIndexOf(LOCALE_SEPARATOR) + 1), k -> new int[] {-1, -1});
                    // The first header seen for a locale fills the name slot and the second fills
                    // the full-name slot. A third header overwrites the full-name slot, and a
                    // locale seen only once keeps -1 as its full-name index.
                    cols[cols[0] < 0 ? 0 : 1] = col;
                }
            }
            // Without an id column nothing is read or written and 0 is returned.
            if (idIndex < 0) {
                return 0;
            }
            List<MultilingualRepairPlugin.Local> localList = new ArrayList<>(locales.size());
            // The LinkedHashMap keeps locales in header order.
            locales.forEach((id, cols) -> localList.add(new MultilingualRepairPlugin.Local(id, cols[0], cols[1])));
            List<Object> infos = new ArrayList<>();
            int count = 0;
            for (int r = head.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Missing rows, missing id cells and blank ids are skipped and not counted.
                String id = row == null || row.getCell(idIndex) == null ? "" : getCell(row.getCell(idIndex)).trim();
                if (id.isEmpty()) {
                    continue;
                }
                // The number is null when there is no number column or the cell is missing, and
                // unlike the id it is not trimmed.
                String number = numIndex < 0 || row.getCell(numIndex) == null ? null : getCell(row.getCell(numIndex));
                for (MultilingualRepairPlugin.Local local : localList) {
                    // Long.valueOf throws NumberFormatException for a non-numeric id, which ends
                    // the import before insertInfoToDB runs.
                    infos.add(setInfo(Long.valueOf(id), number, row, local));
                }
                // Rows are counted, not infos: a row with two locales adds two infos but counts
                // once.
                count++;
            }
            // This runs once after all rows are read, even with an empty list.
            insertInfoToDB(infos);
            return count;
        }
    }

    protected String getCell(Cell cell) {
        // DataFormatter returns the cell's displayed text, so numeric ids come back as formatted
        // strings.
        return new DataFormatter().formatCellValue(cell);
    }

    /** 表头是否是id列 */
    protected abstract boolean isFiledIndex(String value);

    /** 表头是否是编码列 */
    protected abstract boolean isFiledNumIndex(String value);

    /** 一行一种语言的多语信息 */
    protected abstract Object setInfo(Long id, String number, Row row, MultilingualRepairPlugin.Local local);

    protected abstract void insertInfoToDB(List<Object> list);
}
